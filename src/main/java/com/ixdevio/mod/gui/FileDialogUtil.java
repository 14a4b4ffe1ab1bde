package com.ixdevio.mod.gui;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Utility class for opening file dialogs on the client side.
 * Supports JAR, image, and document file types.
 */
public class FileDialogUtil {

    private static final String DEVELOPER = "Developed by Nexa - Nexa Crew";

    /**
     * Open a file chooser dialog filtered for supported file types
     * @param title the dialog title
     * @return the selected file, or null if cancelled
     */
    public static File openFileDialog(String title) {
        // A one-element array lets the lambda set the result, because a captured local must be
        // effectively final.
        final File[] result = new File[1];
        
        try {
            // Runs the dialog on the event dispatch thread and blocks until it closes. Calling
            // from that thread throws an Error, which the Exception catch does not handle.
            EventQueue.invokeAndWait(() -> {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle(title);
                fileChooser.setFileFilter(new FileNameExtensionFilter(
                    "Supported Files (*.jar, *.png, *.jpg, *.zip, *.doc, *.pdf)",
                    "jar", "png", "jpg", "jpeg", "zip", "doc", "docx", "pdf", "txt"
                ));
                fileChooser.setMultiSelectionEnabled(false);
                
                int option = fileChooser.showOpenDialog(null);
                if (option == JFileChooser.APPROVE_OPTION) {
                    result[0] = fileChooser.getSelectedFile();
                }
            });
        } catch (Exception e) {
            System.err.println("[Nexa Mod] File dialog error: " + e.getMessage());
        }
        
        // Null on cancel and on any dialog failure.
        return result[0];
    }

    /**
     * Open a save file dialog and copy the source file to the selected path
     * @param sourceFile the source file to copy
     */
    public static void saveFile(File sourceFile) {
        // A missing source returns before any dialog is shown.
        if (sourceFile == null || !sourceFile.exists()) return;
        
        try {
            EventQueue.invokeAndWait(() -> {
                JFileChooser fileChooser = new JFileChooser();
                fileChooser.setDialogTitle("Save As");
                fileChooser.setSelectedFile(new File(sourceFile.getName()));
                
                int option = fileChooser.showSaveDialog(null);
                if (option == JFileChooser.APPROVE_OPTION) {
                    File destFile = fileChooser.getSelectedFile();
                    try {
                        // REPLACE_EXISTING overwrites an existing target without asking. Copy
                        // errors are logged here, so the outer catch only sees dispatch failures.
                        Files.copy(
                            sourceFile.toPath(), 
                            destFile.toPath(), 
                            StandardCopyOption.REPLACE_EXISTING
                        );
                        System.out.println("[Nexa Mod] File saved by Nexa - Nexa Crew: " + destFile.getAbsolutePath());
                    } catch (Exception e) {
                        System.err.println("[Nexa Mod] Save error: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            System.err.println("[Nexa Mod] Save dialog error: " + e.getMessage());
        }
    }
}
