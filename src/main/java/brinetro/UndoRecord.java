/*
 * Collects the revert actions of one undoable step through addUndo and replays them, newest first,
 * when undo is called.
 */
package brinetro;

import java.util.ArrayList;

/**
 * One undoable step of a window: the actions that revert it, run in reverse order by undo().
 */
public class UndoRecord
{
	private final ArrayList<Runnable> actions = new ArrayList<Runnable>();

	/** Create an empty record for a window (every caller passes redo = false). */
	public UndoRecord(ADSWindow window, boolean redo)
	{
	}

	/** Record how to revert one change. */
	public void addUndo(Runnable action)
	{
		actions.add(action);
	}

	/** Revert every recorded change, the last one first. */
	public void undo()
	{
		// Running them in reverse lets each action work on the state that its own change left
		// behind.
		for (int i = actions.size() - 1; i >= 0; i--)
			actions.get(i).run();
	}
}
