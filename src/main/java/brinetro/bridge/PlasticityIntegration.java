/*
 * Builds the source of a Python script for Plasticity as one string and hands it to a new
 * TextViewer. The script has no __main__ guard, so it creates a StepExporter, and with it starts
 * listening, as soon as the module runs. If the project has no file name, it prints a message and
 * never connects. Otherwise it creates "<base name>_STEP_Exports" from the file's base name only,
 * so the folder is relative to the process's working directory, not the project's. Each
 * object_changed event looks the object up by id and exports it as "<name>.step", printing any
 * failure.
 */
package brinetro.bridge;

import brinetro.ADSWindow;
import brinetro.TextViewer;

public class PlasticityIntegration {

    /**
     * Stored at construction and not read by generateIntegration.
     */
    ADSWindow window;
    
    public PlasticityIntegration(ADSWindow w) {
        window = w;
    }
    
    public void generateIntegration() {
        /* Auto Export Plugin */
        String exportPlugin = ""
            + "import plasticity as pl \n"
            + "import os \n"
            + " \n"
            + "class StepExporter: \n"
            + "    def __init__(self): \n"
            + "        self.project_name = None \n"
            + "        self.export_folder = None \n"
            + "        self.initialize() \n"
            + " \n"
            + "    def initialize(self): \n"
            + "        # Get the current project name \n"
            + "        self.project_name = pl.project.current_file_name() \n"
            + "        if not self.project_name: \n"
            + "            print(\"Please save the project to enable STEP exporting.\") \n"
            + "            return \n"
            + " \n"
            + "        # Create the export folder \n"
            + "        project_base_name = os.path.splitext(os.path.basename(self.project_name))[0] \n"
            + "        self.export_folder = f\"{project_base_name}_STEP_Exports\" \n"
            + "        if not os.path.exists(self.export_folder): \n"
            + "            os.makedirs(self.export_folder) \n"
            + "        print(f\"STEP Export folder set to: {self.export_folder}\") \n"
            + " \n"
            + "        # Hook into object changes \n"
            + "        pl.events.connect(\"object_changed\", self.on_object_changed) \n"
            + " \n"
            + "    def on_object_changed(self, obj_id): \n"
            + "        \"\"\"Triggered when an object in the scene changes.\"\"\" \n"
            + "        obj = pl.objects.get_by_id(obj_id) \n"
            + "        if obj: \n"
            + "            self.export_object_to_step(obj) \n"
            + " \n"
            + "    def export_object_to_step(self, obj): \n"
            + "        \"\"\"Export a single object to a STEP file.\"\"\" \n"
            + "        file_name = f\"{obj.name}.step\" \n"
            + "        file_path = os.path.join(self.export_folder, file_name) \n"
            + "        try: \n"
            + "            obj.export(file_path, format=\"STEP\") \n"
            + "            print(f\"Exported {obj.name} to {file_path}\") \n"
            + "        except Exception as e: \n"
            + "            print(f\"Failed to export {obj.name}: {e}\") \n"
            + " \n"
            + "    def stop(self): \n"
            + "        \"\"\"Disconnect event listeners.\"\"\" \n"
            + "        pl.events.disconnect(\"object_changed\", self.on_object_changed) \n"
            + "        print(\"STEP Exporter stopped.\") \n"
            + " \n"
            + "# Start the exporter \n"
            + "step_exporter = StepExporter() \n";
        // Shown for the user to copy; nothing here installs or runs the script.
        new TextViewer().setText(exportPlugin);
    }
}
