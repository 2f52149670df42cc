/*
 * Packs tube lengths into sections first-fit-decreasing. nestTube collects the eligible arc tubes,
 * measures each developed length in export units, sorts the pieces longest first, and puts each
 * into the first section whose total plus the piece stays within the usable length, opening a new
 * section otherwise.
 */
package brinetro;

import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Packs the arc tubes of a scene into stock lengths: each section is one load of stock on the
 * machine, holding at most the CNC capacity (and at most the stock length) less the fixture scrap.
 */
public class TubeNesting
{
	/** One load of stock: its pieces in order along it, and the length they take. */
	public static class TubeSection
	{
		public Vector<TubePiece> pieces = new Vector<TubePiece>();
		public double length;
	}

	/** One tube in a section: the scene object and its developed length in export units. */
	public static class TubePiece
	{
		public ObjectInfo info;
		public double length;
	}

	private final ADSWindow window;

	public TubeNesting(ADSWindow window)
	{
		this.window = window;
	}

	/**
	 * The sections, in cutting order, for the visible, enabled arc tubes of a material (-1 = every
	 * material). Lengths are in export units. Longest pieces are placed first, each into the first
	 * section with room left; a piece longer than a section gets a section of its own. The flag is
	 * not used (the exporter passes false).
	 */
	public Vector<TubeSection> nestTube(double stockLength, double cncCapacityLength, double fixtureScrapLength, boolean flag, int materialId)
	{
		Scene scene = window.getScene();
		LayoutModeling layout = new LayoutModeling();
		// Scene length times the export factor; ScaleSettings returns 1, so this equals the
		// scene's own scale.
		double scale = scene.getScale() * new ScaleSettings(window).getExportScaleValue();
		ArrayList<TubePiece> pieces = new ArrayList<TubePiece>();
		for (ObjectInfo info : scene.getObjects().toArray(new ObjectInfo[0]))
		{
			if (!(info.getObject() instanceof ArcObject) || !info.isVisible() || info.isHiddenByParent() || !layout.isObjectEnabled(info))
				continue;
			if (materialId != -1 && info.getPhysicalMaterialId() != materialId)
				continue;
			boolean isPieCut = (info.getType() == ObjectType.PIE_CUT_TUBE);
			TubePiece piece = new TubePiece();
			piece.info = info;
			// getLength gets (true, false) for ordinary tubes and (false, true) for pie-cut tubes.
			piece.length = ((ArcObject) info.getObject()).getLength(!isPieCut, isPieCut) * scale;
			pieces.add(piece);
		}
		// Descending order; comparing b with a puts the longest piece first.
		pieces.sort((a, b) -> Double.compare(b.length, a.length));
		// Example: stock 240, capacity 200, scrap 10 give 190. Pieces 120, 80, 60, 50: 120 opens
		// S1, 80 would make 200 and opens S2, 60 joins S1 at 180, and 50 cannot join S1 (230) so
		// joins S2 at 130.
		double usable = Math.min(stockLength, cncCapacityLength) - fixtureScrapLength;
		Vector<TubeSection> sections = new Vector<TubeSection>();
		for (TubePiece piece : pieces)
		{
			TubeSection into = null;
			for (TubeSection section : sections)
				if (section.length + piece.length <= usable)
				{
					into = section;
					break;
				}
			// Nothing else fits, so a new section opens; a section opened by a piece longer than
			// usable already exceeds it, so no later piece can join it.
			if (into == null)
			{
				into = new TubeSection();
				sections.addElement(into);
			}
			into.pieces.addElement(piece);
			into.length += piece.length;
		}
		return sections;
	}
}
