/*
 * Builds the source texts of a Fusion add-in in Python, plus its JSON manifest, and hands each one
 * to a new TextViewer; the Java side runs none of that code and writes no file itself. In the
 * importer, watchdog reacts to .step files on its own thread but only fires the custom event
 * 'StepImporterEvent', so the import itself runs in the host's event handler. That handler imports
 * each .step file in the folder unless a component with the file's base name carries a
 * 'lastUpdateTime' attribute at or after the file's modification time; a stale component is
 * deleted and imported again. The exporter works on demand: each run of the toolbar command makes
 * one kept ProjectChangeMonitor walk all occurrences and export new or changed components. The
 * command script imports that monitor relatively from project_change_monitor, so the monitor text
 * must be saved under that module name in the same package.
 */
package brinetro.bridge;

import brinetro.ADSWindow;
import brinetro.TextViewer;

/**
 * Builds the texts of a Fusion add-in: a STEP importer that watches a folder, its manifest, and a
 * STEP exporter split over a startup script, a GUI command script and a monitor class.
 */
public class FusionIntegration {
    
    ADSWindow window;
    
    
    /**
     * getFusionPath only prints the detected OS here; its result is logged, not stored.
     */
    public FusionIntegration(ADSWindow w) {
        window = w;
        // Runs on every construction, so each new FusionIntegration prints its OS lines before any
        // text is generated; generateIntegration does not call getFusionPath again.
        String path = getFusionPath();
        // With os.name "Windows 11" the console shows "osName: Windows 11", then "Windows: ", then
        // "Fusion: " with nothing after it, because the returned string is empty on every branch.
        System.out.println("Fusion: "+path);
    }
    
    /**
     * The importer relies on the watchdog package for folder events. Creating or modifying any
     * file ending in .step, in any letter case, reruns a full pass over the whole folder, not just
     * the changed file.
     */
    public void generateIntegration() {
        /* Step Importer */
        String fusionPlugin = "" +
            "import adsk.core, adsk.fusion, traceback, os \n" +
            "from watchdog.observers import Observer \n" +
            "from watchdog.events import FileSystemEventHandler \n" +
            "import time \n" +
            " \n" +
            "# Globals: the event handler and the observer stay referenced while the add-in runs \n" +
            "handlers = [] \n" +
            "observers = [] \n" +
            " \n" +
            "class StepFileHandler(FileSystemEventHandler): \n" +
            "    def __init__(self, importer): \n" +
            "        super().__init__() \n" +
            "        self.importer = importer \n" +
            " \n" +
            "    def on_modified(self, event): \n" +
            "        if event.is_directory: \n" +
            "            return \n" +
            "        if event.src_path.lower().endswith('.step'): \n" +
            "            adsk.core.Application.get().fireCustomEvent('StepImporterEvent') \n" +
            " \n" +
            "    def on_created(self, event): \n" +
            "        if event.is_directory: \n" +
            "            return \n" +
            "        if event.src_path.lower().endswith('.step'): \n" +
            "            adsk.core.Application.get().fireCustomEvent('StepImporterEvent') \n" +
            " \n" +
            "class StepImportEventHandler(adsk.core.CustomEventHandler): \n" +
            "    def __init__(self, importer): \n" +
            "        super().__init__() \n" +
            "        self.importer = importer \n" +
            " \n" +
            "    def notify(self, args): \n" +
            "        self.importer.execute() \n" +
            " \n" +
            "class StepFileImporter: \n" +
            "    def __init__(self, target_project_name, folder_path, target_group_name): \n" +
            "        self.target_project_name = target_project_name \n" +
            "        self.folder_path = folder_path \n" +
            "        self.target_group_name = target_group_name \n" +
            " \n" +
            "    def execute(self): \n" +
            "        app = adsk.core.Application.get() \n" +
            "        ui = app.userInterface \n" +
            "        design = app.activeProduct \n" +
            "        active_document = app.activeDocument \n" +
            " \n" +
            "        try: \n" +
            "            # Check if the active project matches the target project \n" +
            "            if not active_document or active_document.name != self.target_project_name: \n" +
            "                return  # Exit if not the target project \n" +
            " \n" +
            "            # Get the root component of the active design \n" +
            "            root_component = design.rootComponent \n" +
            " \n" +
            "            # Check if the target group (Occurrence) already exists \n" +
            "            target_occurrence = None \n" +
            "            for occurrence in root_component.occurrences: \n" +
            "                if occurrence.component.name == self.target_group_name: \n" +
            "                    target_occurrence = occurrence \n" +
            "                    break \n" +
            " \n" +
            "            # Create a new group (Occurrence) if it doesn't exist \n" +
            "            if not target_occurrence: \n" +
            "                target_occurrence = root_component.occurrences.addNewComponent(adsk.core.Matrix3D.create()) \n" +
            "                target_occurrence.component.name = self.target_group_name \n" +
            " \n" +
            "            # Loop through all STEP files in the folder and import them \n" +
            "            for file_name in os.listdir(self.folder_path): \n" +
            "                if file_name.lower().endswith('.step'): \n" +
            "                    step_file_path = os.path.join(self.folder_path, file_name) \n" +
            "                    step_file_mtime = os.path.getmtime(step_file_path)  # Get file modification time \n" +
            " \n" +
            "                    # Check if a component with the same name already exists \n" +
            "                    existing_occurrence = None \n" +
            "                    for occurrence in target_occurrence.component.occurrences: \n" +
            "                        if occurrence.component.name == os.path.splitext(file_name)[0]: \n" +
            "                            existing_occurrence = occurrence \n" +
            "                            break \n" +
            " \n" +
            "                    if existing_occurrence: \n" +
            "                        # Check if the existing object has a last updated timestamp \n" +
            "                        attributes = existing_occurrence.component.attributes \n" +
            "                        last_update_attr = attributes.itemByName('StepImporter', 'lastUpdateTime') \n" +
            " \n" +
            "                        if last_update_attr: \n" +
            "                            last_update_time = float(last_update_attr.value) \n" +
            "                            if last_update_time >= step_file_mtime: \n" +
            "                                # Skip update if existing object is up-to-date \n" +
            "                                continue \n" +
            " \n" +
            "                        # Remove the old occurrence before importing the new one \n" +
            "                        existing_occurrence.component.deleteMe() \n" +
            " \n" +
            "                    # Import the STEP file \n" +
            "                    import_manager = app.importManager \n" +
            "                    step_options = import_manager.createSTEPImportOptions(step_file_path) \n" +
            "                    import_manager.importToTarget(step_options, target_occurrence.component) \n" +
            "                    # importToTarget returns only a success flag; the import is the last occurrence \n" +
            "                    occurrences = target_occurrence.component.occurrences \n" +
            "                    imported_comp = occurrences.item(occurrences.count - 1).component \n" +
            " \n" +
            "                    # Rename the imported component to match the STEP file name \n" +
            "                    imported_comp.name = os.path.splitext(file_name)[0] \n" +
            " \n" +
            "                    # Store the file's last modified time as a custom attribute \n" +
            "                    imported_comp.attributes.add('StepImporter', 'lastUpdateTime', str(step_file_mtime)) \n" +
            " \n" +
            "            ui.messageBox(f\"STEP files imported/updated successfully in group '{self.target_group_name}'.\") \n" +
            " \n" +
            "        except Exception as e: \n" +
            "            if ui: \n" +
            "                ui.messageBox(f\"Error occurred:\\n{traceback.format_exc()}\") \n" +
            " \n" +
            "def run(context): \n" +
            "    app = adsk.core.Application.get() \n" +
            "    ui = app.userInterface \n" +
            " \n" +
            "    try: \n" +
            "        # Define parameters \n" +
            "        target_project_name = \"MyTargetProject\"  # Replace with your project's name \n" +
            "        folder_path = \"C:/path/to/your/step/files\"  # Replace with your STEP files folder path \n" +
            "        target_group_name = \"ArmaImportedObjects\"  # Replace with your desired group name \n" +
            " \n" +
            "        # Create the importer \n" +
            "        importer = StepFileImporter(target_project_name, folder_path, target_group_name) \n" +
            " \n" +
            "        # Import on the host's main thread when the watcher fires the custom event \n" +
            "        custom_event = app.registerCustomEvent('StepImporterEvent') \n" +
            "        on_import = StepImportEventHandler(importer) \n" +
            "        custom_event.add(on_import) \n" +
            "        handlers.append(on_import) \n" +
            " \n" +
            "        # Set up the watchdog observer \n" +
            "        event_handler = StepFileHandler(importer) \n" +
            "        observer = Observer() \n" +
            "        observer.schedule(event_handler, folder_path, recursive=False) \n" +
            "        observer.start() \n" +
            "        observers.append(observer) \n" +
            " \n" +
            "        # The observer monitors the folder on its own thread, so run returns to the host \n" +
            "        ui.messageBox(f\"Monitoring folder: {folder_path}\") \n" +
            " \n" +
            "    except Exception as e: \n" +
            "        if ui: \n" +
            "            ui.messageBox(f\"Failed to execute add-in:\\n{traceback.format_exc()}\")   \n" +
            " \n" +
            "def stop(context): \n" +
            "    app = adsk.core.Application.get() \n" +
            "    ui = app.userInterface \n" +
            "    for observer in observers: \n" +
            "        observer.stop() \n" +
            "    app.unregisterCustomEvent('StepImporterEvent') \n" +
            "    ui.messageBox(\"Add-in stopped.\") \n";

        // Add-in manifest; enableOnStartup makes the host run the add-in as soon as it starts.
        String manifest = ""
            + "{ \n"
            + "\"id\": \"armaautomotive_bridge_addin\", \n"
            + "\"name\": \"Sample Motors Bridge Add-In\", \n"
            + "\"version\": \"1.0.0\", \n"
            + "\"description\": \"An add-in to import a STEP file on startup.\", \n"
            + "\"author\": \"Your Name\", \n"
            + "\"contactEmail\": \"contact@samplemotors.example\", \n"
            + "\"enableOnStartup\": true \n"
            + "} \n";

        // Startup script for the exporter: it only shows a message on run and stop and registers
        // nothing.
        String exportInit = ""
            + "import adsk.core, adsk.fusion, adsk.cam, traceback \n"
            + " \n"
            + "# Global variable to hold the command instance \n"
            + "handlers = [] \n"
            + " \n"
            + "def run(context): \n"
            + "    try: \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + "        ui.messageBox(\"Plugin initialized: Monitoring project changes and exporting STEP files.\") \n"
            + "    except Exception as e: \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + "        if ui: \n"
            + "            ui.messageBox(f\"Initialization failed:\\n{traceback.format_exc()}\") \n"
            + " \n"
            + "def stop(context): \n"
            + "    try: \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + "        ui.messageBox(\"Plugin stopped.\") \n"
            + "    except Exception as e: \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + "        if ui: \n"
            + "            ui.messageBox(f\"Failed to stop plugin:\\n{traceback.format_exc()}\") \n";

        // Registers a button command with id 'ProjectMonitorExportCommand' in the
        // 'SolidScriptsAddinsPanel' toolbar panel. stop() removes the control and the definition
        // by that same id, so the two must match.
        String exportInitGui = ""
            + "import adsk.core, adsk.fusion, adsk.cam, traceback \n"
            + "from .project_change_monitor import ProjectChangeMonitor \n"
            + " \n"
            + "# Globals \n"
            + "handlers = [] \n"
            + "monitor = None  # kept across executions, so only changed components are exported \n"
            + " \n"
            + "def run(context): \n"
            + "    try: \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + " \n"
            + "        # Create a new command definition \n"
            + "        cmd_def = ui.commandDefinitions.addButtonDefinition( \n"
            + "            'ProjectMonitorExportCommand',  # Unique ID \n"
            + "            'Monitor Project Changes',      # Display name \n"
            + "            'Monitors project changes and exports modified components as STEP files.',  # Description \n"
            + "            ''  # Optional icon resource path \n"
            + "        ) \n"
            + " \n"
            + "        # Connect the command to a handler \n"
            + "        on_command_created = CommandCreatedEventHandler() \n"
            + "        cmd_def.commandCreated.add(on_command_created) \n"
            + "        handlers.append(on_command_created) \n"
            + " \n"
            + "        # Add the command to the toolbar \n"
            + "        toolbar = ui.allToolbarPanels.itemById('SolidScriptsAddinsPanel') \n"
            + "        control = toolbar.controls.addCommand(cmd_def) \n"
            + "        control.isPromoted = True \n"
            + " \n"
            + "        ui.messageBox(\"Plugin GUI initialized. Command added to the toolbar.\") \n"
            + "    except Exception as e: \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + "        if ui: \n"
            + "            ui.messageBox(f\"Failed to initialize GUI:\\n{traceback.format_exc()}\") \n"
            + " \n"
            + "def stop(context): \n"
            + "    try: \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + " \n"
            + "        # Remove the command from the toolbar \n"
            + "        toolbar = ui.allToolbarPanels.itemById('SolidScriptsAddinsPanel') \n"
            + "        control = toolbar.controls.itemById('ProjectMonitorExportCommand') \n"
            + "        if control: \n"
            + "            control.deleteMe() \n"
            + " \n"
            + "        # Delete the command definition \n"
            + "        cmd_def = ui.commandDefinitions.itemById('ProjectMonitorExportCommand') \n"
            + "        if cmd_def: \n"
            + "            cmd_def.deleteMe() \n"
            + " \n"
            + "        ui.messageBox(\"Plugin GUI stopped.\") \n"
            + "    except Exception as e: \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + "        if ui: \n"
            + "            ui.messageBox(f\"Failed to stop GUI:\\n{traceback.format_exc()}\") \n"
            + " \n"
            + "class CommandCreatedEventHandler(adsk.core.CommandCreatedEventHandler): \n"
            + "    def __init__(self): \n"
            + "        super().__init__() \n"
            + " \n"
            + "    def notify(self, args): \n"
            + "        try: \n"
            + "            app = adsk.core.Application.get() \n"
            + "            ui = app.userInterface \n"
            + " \n"
            + "            # Add logic for the command when it is executed \n"
            + "            inputs = args.command.commandInputs \n"
            + "            on_execute = CommandExecuteHandler() \n"
            + "            args.command.execute.add(on_execute) \n"
            + "            handlers.append(on_execute) \n"
            + " \n"
            + "        except Exception as e: \n"
            + "            app = adsk.core.Application.get() \n"
            + "            ui = app.userInterface \n"
            + "            if ui: \n"
            + "                ui.messageBox(f\"Command creation failed:\\n{traceback.format_exc()}\") \n"
            + " \n"
            + "class CommandExecuteHandler(adsk.core.CommandEventHandler): \n"
            + "    def __init__(self): \n"
            + "        super().__init__() \n"
            + " \n"
            + "    def notify(self, args): \n"
            + "        global monitor \n"
            + "        try: \n"
            + "            app = adsk.core.Application.get() \n"
            + "            ui = app.userInterface \n"
            + " \n"
            + "            # Call the main logic for monitoring and exporting changes \n"
            + "            export_folder = \"C:/path/to/export/folder\"  # Replace with desired path \n"
            + "            if monitor is None: \n"
            + "                monitor = ProjectChangeMonitor(export_folder) \n"
            + "            monitor.monitor_changes(None) \n"
            + " \n"
            + "        except Exception as e: \n"
            + "            app = adsk.core.Application.get() \n"
            + "            ui = app.userInterface \n"
            + "            if ui: \n"
            + "                ui.messageBox(f\"Command execution failed:\\n{traceback.format_exc()}\") \n";

        // Walks every occurrence under the root component and exports a component when its
        // entityToken is new or its fingerprint changed. The fingerprint hashes only the name plus
        // the bounding box max point, so edits that leave both unchanged go unseen.
        String exportScript = ""
            + "# project_change_monitor.py: save beside the command script, which imports it \n"
            + "import adsk.core, adsk.fusion, traceback, os \n"
            + " \n"
            + "class ProjectChangeMonitor: \n"
            + "    def __init__(self, export_folder): \n"
            + "        self.export_folder = export_folder \n"
            + "        self.tracked_objects = {}  # Store metadata to track changes \n"
            + " \n"
            + "    def monitor_changes(self, context): \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + "        design = app.activeProduct \n"
            + " \n"
            + "        try: \n"
            + "            if not design: \n"
            + "                return  # No active design \n"
            + " \n"
            + "            root_component = design.rootComponent \n"
            + "            for occurrence in root_component.allOccurrences: \n"
            + "                component = occurrence.component \n"
            + "                if component: \n"
            + "                    self.check_and_export(component) \n"
            + " \n"
            + "        except Exception as e: \n"
            + "            if ui: \n"
            + "                ui.messageBox(f\"Failed:\\n{traceback.format_exc()}\") \n"
            + " \n"
            + "    def check_and_export(self, component): \n"
            + "        component_id = component.entityToken  # Unique identifier for the component \n"
            + "        current_checksum = self.get_component_checksum(component) \n"
            + " \n"
            + "        # Check if the component is new or modified \n"
            + "        if component_id not in self.tracked_objects or self.tracked_objects[component_id] != current_checksum: \n"
            + "            self.export_component_as_step(component) \n"
            + "            self.tracked_objects[component_id] = current_checksum \n"
            + " \n"
            + "    def get_component_checksum(self, component): \n"
            + "        # Placeholder for generating a checksum of the component's geometry or attributes \n"
            + "        return hash(component.name + str(component.boundingBox.maxPoint)) \n"
            + " \n"
            + "    def export_component_as_step(self, component): \n"
            + "        app = adsk.core.Application.get() \n"
            + "        ui = app.userInterface \n"
            + "        export_manager = app.activeProduct.exportManager \n"
            + " \n"
            + "        # Set up export options \n"
            + "        step_file_path = os.path.join(self.export_folder, f\"{component.name}.step\") \n"
            + "        step_options = export_manager.createSTEPExportOptions(step_file_path, component) \n"
            + "        export_manager.execute(step_options) \n"
            + " \n"
            + "        ui.messageBox(f\"Exported: {step_file_path}\") \n";
        // The array fixes the order of the five texts: importer, manifest, exporter startup
        // script, exporter command script and monitor module, each in a fresh TextViewer, so a
        // second call shows all five again rather than reusing earlier viewers. In the Java
        // literals, "\n" ends a Python line, while "\\n" leaves a backslash and n that Python
        // reads as a newline inside its message strings. The braces belong to Python f-strings,
        // not to Java formatting. Leading spaces are Python indentation, so changing them changes
        // or breaks the block structure of the generated code.
        for (String text : new String[] {fusionPlugin, manifest, exportInit, exportInitGui, exportScript})
            new TextViewer().setText(text);
    }
    
    /**
     * Reports the host OS by substring of os.name ("Windows", "Mac", "Linux") and always returns
     * an empty string; any other OS prints only its name.
     */
    public String getFusionPath() {
        // os.name is a standard property the JVM sets, so contains below is not called on null.
        // Matching is a case-sensitive substring search: macOS JVMs report "Mac OS X", which
        // reaches the Mac branch, and Windows JVMs report names such as "Windows 10".
        String osName = System.getProperty("os.name");
        System.out.println("osName: "+osName);
        // The checks run in order and the first match wins, so a name containing both "Windows"
        // and "Mac" prints only the Windows line; a lowercase "windows" matches none of them,
        // because contains is case-sensitive.
        if (osName.contains("Windows")) {
            // Prints the fixed label "Windows: " with its trailing colon and space and no further
            // text; the value returned below is the same on this branch as on the others.
            System.out.println("Windows: ");
        } else if (osName.contains("Mac")) {
            // Reached for any name that contains "Mac" but not "Windows", e.g. "Mac OS X"; it
            // prints just "Mac".
            System.out.println("Mac");
        } else if (osName.contains("Linux")) {
            // Linux is checked last, so a name containing "Linux" is reported here only when
            // neither "Windows" nor "Mac" matched; this branch only prints and leads to the same
            // empty return.
            System.out.println("Sorry Linux doesn't support Fusion.");
        }
        
        // The result does not vary with the branch taken, so a caller cannot learn the OS from it;
        // the detection shows only in the console lines printed above.
        return "";
    }
}
