// Stand-in for the chemistry toolkit's CodeAssistFactory: plain text panes, without code assist.
package chemaxon.marvin.util.codeassist;

import javax.swing.JTextPane;

public class CodeAssistFactory {

    private CodeAssistFactory() {
    }

    public static JTextPane createChemicalTermsTextPane() {
        return new JTextPane();
    }
}
