package brinetro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * The tube material library, read from the data file /brinetro/materials.csv on the classpath:
 * one material a line, "id,name,outer diameter,wall thickness"; '#' starts a comment line.
 */
public class PhysicalMaterial
{
	/** One material of the library. */
	public static class MaterialContainer
	{
		public int id;
		public String name;
		/** Outer diameter. */
		public double od;
		/** Wall thickness. */
		public double wall;
	}

	private final HashMap<Integer, MaterialContainer> materials = new HashMap<Integer, MaterialContainer>();

	/** A library for a window (parent frame, editing window) and its scene; empty until loadMaterials. */
	public PhysicalMaterial(ADSWindow parent, ADSWindow window, Scene scene)
	{
	}

	/** Read the library; a missing or unreadable file leaves it empty. */
	public void loadMaterials()
	{
		materials.clear();
		try (InputStream in = PhysicalMaterial.class.getResourceAsStream("/brinetro/materials.csv"))
		{
			if (in == null)
				return;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
			{
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] fields = line.split(",");
				if (fields.length < 4)
					continue;
				MaterialContainer mc = new MaterialContainer();
				mc.id = Integer.parseInt(fields[0].trim());
				mc.name = fields[1].trim();
				mc.od = Double.parseDouble(fields[2].trim());
				mc.wall = Double.parseDouble(fields[3].trim());
				materials.put(mc.id, mc);
			}
		}
		catch (IOException | NumberFormatException ex)
		{
			System.out.println("Error reading the material library: " + ex);
		}
	}

	/** The material with that id, or null. */
	public MaterialContainer getMaterialById(int id)
	{
		return materials.get(id);
	}
}
