/*
 * Builds, line by line, the source of a Python script for Rhino and shows it in a new TextViewer.
 * The script asks for a folder and gathers every object in the Rhino document. It then exports
 * each object to its own .3dm file, named after the object or, if it has no name, after its ID.
 */
package brinetro.bridge;

import brinetro.ADSWindow;
import brinetro.TextViewer;

public class RhinoIntegration {
	
	ADSWindow window;
	
	public RhinoIntegration(ADSWindow window) {
		this.window = window;		
	}
	
	public void generateIntegration() {
		// Each appended line ends in a newline. The leading spaces inside the strings are the
		// script's Python indentation, so changing them alters or breaks its block structure.
		String exportPlugin = "";
		exportPlugin += "import rhinoscriptsyntax as rs \n";
		exportPlugin += "import os \n";
		exportPlugin += " \n";
		exportPlugin += "def export_objects_to_folder(): \n";
		exportPlugin += "    # Get the folder where files will be saved \n";
		exportPlugin += "    folder_path = rs.BrowseForFolder(None, \"Select a folder to save the files\") \n";
		exportPlugin += "    if not folder_path: \n";
		exportPlugin += "        print(\"No folder selected. Exiting script.\") \n";
		exportPlugin += "        return \n";
		exportPlugin += " \n";
		exportPlugin += "    # Get all objects in the document \n";
		exportPlugin += "    objects = rs.AllObjects() \n";
		exportPlugin += "    if not objects: \n";
		exportPlugin += "        print(\"No objects found in the scene.\") \n";
		exportPlugin += "        return \n";
		exportPlugin += " \n";
		exportPlugin += "    # Iterate through each object and export it \n";
		exportPlugin += "    for obj in objects: \n";
		exportPlugin += "        # Get object name, or use its ID if no name is assigned \n";
		exportPlugin += "        obj_name = rs.ObjectName(obj) or str(obj) \n";
		// The generated script keeps only letters, digits, spaces, hyphens and underscores, then
		// trims; for example "Part/A #1" becomes "PartA 1".
		exportPlugin += "        obj_name = ''.join(c for c in obj_name if c.isalnum() or c in (' ', '-', '_')).strip()  # Sanitize name \n";
		exportPlugin += " \n";
		exportPlugin += "        # Set the file path for the export \n";
		exportPlugin += "        file_path = os.path.join(folder_path, f\"{obj_name}.3dm\") \n";
		exportPlugin += " \n";
		exportPlugin += "        # Export the object \n";
		// The script selects one object before the export command and clears the selection after
		// it, so each file holds only that object.
		exportPlugin += "        rs.SelectObject(obj)  # Select the object \n";
		exportPlugin += "        rs.Command(f'-_Export \"{file_path}\" _Enter', False)  # Export command \n";
		exportPlugin += "        rs.UnselectAllObjects()  # Deselect all objects \n";
		exportPlugin += "        print(f\"Exported: {file_path}\") \n";
		exportPlugin += " \n";
		exportPlugin += "    print(\"Export complete.\") \n";
		exportPlugin += " \n";
		exportPlugin += "# Run the script \n";
		exportPlugin += "export_objects_to_folder() \n";
		new TextViewer().setText(exportPlugin);
	}

}
