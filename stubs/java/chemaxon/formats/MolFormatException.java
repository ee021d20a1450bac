// Stand-in for the chemistry toolkit's MolFormatException: a structure text could not be read or
// written in the requested format.
package chemaxon.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
