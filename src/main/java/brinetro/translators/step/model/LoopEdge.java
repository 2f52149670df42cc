/*
 * Stores a loop edge's two vertex indices as mutable ints, which read as 0 until their setters are
 * called.
 */
package brinetro.translators.step.model;

/**
 * One directed edge of a face loop, as indices into the face's vertex list (start to end is the
 * traversal direction).
 */
public class LoopEdge
{
	private int startIndex, endIndex;

	public int getStartIndex()
	{
		return startIndex;
	}

	public void setStartIndex(int index)
	{
		startIndex = index;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public void setEndIndex(int index)
	{
		endIndex = index;
	}
}
