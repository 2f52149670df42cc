/*
 * Builds the source of a FreeCAD Python macro as one string and hands it to a new TextViewer; Java
 * itself writes and runs nothing. When the macro runs as the main script, it takes the active
 * document, creates a folder named after the document's file path with a "_STEP_Exports" suffix,
 * and registers itself as a document observer. From then on, each changed object whose TypeId
 * starts with "Part::" is exported to "<Name>.step" in that folder, and a failed export is
 * reported on the FreeCAD console. stop removes the observer and clears its state.
 */
package brinetro.bridge;

import brinetro.ADSWindow;
import brinetro.TextViewer;

/**
 * Holds the window given at construction; generateIntegration reads nothing from it.
 */
public class FreeCADIntegration {
    
    ADSWindow window;
    public FreeCADIntegration(ADSWindow w) {
        window = w;
    }
    
    public void generateIntegration() {
        // Each Java literal is one Python line ending in a newline, and the leading spaces are
        // Python block indentation, so edits must keep them exact. Java escapes such as \" and \\n
        // reach Python as a quote and as a \n escape inside Python strings.
        String exportPlugin = ""
            + "import FreeCAD \n"
            + "import FreeCADGui \n"
            + "import os \n"
            + " \n"
            + "class StepExporter: \n"
            + "    def __init__(self): \n"
            + "        self.document = None \n"
            + "        self.folder_path = None \n"
            + " \n"
            + "    def start(self): \n"
            + "        self.document = FreeCAD.ActiveDocument \n"
            + "        if not self.document: \n"
            + "            FreeCAD.Console.PrintError(\"No active document. Please open a project file.\\n\") \n"
            + "            return \n"
            + " \n"
            + "        self.document_name = os.path.splitext(self.document.FileName)[0] \n"
            + "        self.folder_path = self.document_name + \"_STEP_Exports\" \n"
            + " \n"
            + "        # Create the export folder if it doesn't exist \n"
            + "        if not os.path.exists(self.folder_path): \n"
            + "            os.makedirs(self.folder_path) \n"
            + " \n"
            + "        # Connect the observer \n"
            + "        self.document.addObserver(self) \n"
            + "        FreeCAD.Console.PrintMessage(f\"STEP Exporter started. Exports will be saved in: {self.folder_path}\\n\") \n"
            + " \n"
            + "    def onChangedObject(self, obj): \n"
            + "        \"\"\"Called when an object in the document changes.\"\"\" \n"
            + "        if not self.folder_path: \n"
            + "            return \n"
            + " \n"
            + "        if hasattr(obj, 'TypeId') and obj.TypeId.startswith(\"Part::\"): \n"
            + "            file_path = os.path.join(self.folder_path, f\"{obj.Name}.step\") \n"
            + "            self.export_to_step(obj, file_path) \n"
            + " \n"
            + "    def export_to_step(self, obj, file_path): \n"
            + "        \"\"\"Export a single object to a STEP file.\"\"\" \n"
            + "        try: \n"
            + "            import ImportGui \n"
            + "            ImportGui.export([obj], file_path) \n"
            + "            FreeCAD.Console.PrintMessage(f\"Exported {obj.Name} to {file_path}\\n\") \n"
            + "        except Exception as e: \n"
            + "            FreeCAD.Console.PrintError(f\"Failed to export {obj.Name}: {str(e)}\\n\") \n"
            + " \n"
            + "    def stop(self): \n"
            + "        \"\"\"Disconnect the observer.\"\"\" \n"
            + "        if self.document: \n"
            + "            self.document.removeObserver(self) \n"
            + "            FreeCAD.Console.PrintMessage(\"STEP Exporter stopped.\\n\") \n"
            + "            self.document = None \n"
            + "            self.folder_path = None \n"
            + " \n"
            + "# Start the exporter \n"
            + "if __name__ == \"__main__\": \n"
            + "    exporter = StepExporter() \n"
            + "    exporter.start() \n";
        // The script is only shown for the user to copy into FreeCAD.
        new TextViewer().setText(exportPlugin);
    }
}
