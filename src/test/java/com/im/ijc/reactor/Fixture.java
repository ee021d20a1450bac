/*
 * Builds throwaway projects for the reactor tests and helps them drive Swing. project makes a
 * unique folder with the sample schema and the given files, reactor finds a file's data object,
 * and amideConfig, reactant and destination compose reactor XML from strings. field reads private
 * members by reflection. onEdt, run and waitFor run work on the event thread; onEdt must not be
 * called from that thread itself, because invokeAndWait refuses it there.
 */
package com.im.ijc.reactor;

import static org.junit.Assert.assertTrue;

import chemaxon.formats.MolImporter;
import chemaxon.struc.MDocument;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;

/** A project folder with the sample schema, reactor files in it, and waiting for the event thread. */
final class Fixture {

    private Fixture() {
    }

    /** A new project folder holding the sample schema file and the given files (name, content pairs). */
    static FileObject project(String... files) throws IOException {
        // The user home is created if absent, and each call gets a fresh uniquely named folder, so
        // tests never see each other's files.
        File dir = Files.createTempDirectory(Files.createDirectories(Paths.get(System.getProperty("user.home"))), "project").toFile();
        Files.write(new File(dir, "project.host").toPath(), new byte[0]);
        Files.copy(Paths.get("stubs/sample/Sample.schema"), new File(dir, "Sample.schema").toPath());
        // Arguments alternate name and content, so i steps by two; an odd count throws at files[i
        // + 1].
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // FileUtil.toFileObject accepts only normalized files, hence normalizeFile.
        return FileUtil.toFileObject(FileUtil.normalizeFile(dir));
    }

    static ReactorDataObject reactor(FileObject project, String name) throws IOException {
        // The cast throws if the loaders do not take the file for a reactor file.
        return (ReactorDataObject) DataObject.find(project.getFileObject(name));
    }

    /** The named reaction of the built-in library. */
    static Molecule libraryReaction(String name) throws IOException {
        MolImporter importer = new MolImporter(ReactorDataObject.class.getResourceAsStream("editor/reaction_library.mrv"));
        for (MDocument doc = importer.nextDoc(); doc != null; doc = importer.nextDoc()) {
            // NAME is matched exactly and case-sensitively; the first match wins, and no match
            // ends in IOException.
            if (name.equals(doc.getPrimaryMolecule().getProperty("NAME"))) {
                return doc.getPrimaryMolecule();
            }
        }
        throw new IOException("no reaction " + name);
    }

    /** A reactor file with the amide reaction, Acids and Amines of Sample.schema, and the output given. */
    static String amideConfig(String reactant1, String reactant2, String destination) throws IOException {
        // The exported MRV is wrapped in CDATA so its markup stays text inside the Reaction
        // element; an empty destination string leaves the Destination element out.
        return "<ReactorConfiguration xmlns=\"chemaxon_reactor\"><Reaction><![CDATA["
                + chemaxon.formats.MolExporter.exportToFormat(libraryReaction("Amide formation"), "mrv")
                + "]]></Reaction><Reactants>" + reactant1 + reactant2 + "</Reactants>" + destination
                + "</ReactorConfiguration>";
    }

    /**
     * attributes is inserted as given, so an empty string leaves only a trailing space.
     */
    static String reactant(String entity, String attributes, String children) {
        return "<Reactant schemaId=\"schema:Sample\" schemaPath=\"Sample.schema\" entityId=\"entity:" + entity + "\" "
                + attributes + ">" + children + "</Reactant>";
    }

    static String destination(String name, int output, int mode) {
        return "<Destination schemaId=\"schema:Sample\" schemaPath=\"Sample.schema\" displayedName=\"" + name
                + "\" output=\"" + output + "\" mode=\"" + mode + "\"/>";
    }

    /** A private field of the object, as the window shows it. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws ReflectiveOperationException {
        // Walks from the runtime class up the superclasses, so inherited fields are found and a
        // subclass field of the same name shadows them. The unchecked cast means a wrong type
        // fails only where the caller assigns the result.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException ex) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        // The holders carry the result and any checked exception from the event thread back to the
        // caller, which rethrows the exception on its own thread.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(task.call());
                } catch (Exception ex) {
                    failure.set(ex);
                }
            });
        } catch (InvocationTargetException ex) {
            // The task's exceptions are caught inside it, so only Errors such as failed assertions
            // arrive here.
            throw (Error) ex.getCause();
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    static void run(Callable<?> task) throws Exception {
        onEdt(task);
    }

    /** Waits, letting the event thread work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        // Polls up to 200 times with 50 ms pauses, about ten seconds, evaluating on the event
        // thread so queued events run between checks; a last check fails the test with timed out.
        for (int i = 0; i < 200; i++) {
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", onEdt(condition::getAsBoolean));
    }
}
