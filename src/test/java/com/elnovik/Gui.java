package com.elnovik;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;

/**
 * Finds the components of the program's windows and waits for what its threads do.
 */
public final class Gui {

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Every component of the given type under root, in the order they were added. */
	public static <T extends Component> List<T> all(Component root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component c : ((Container) root).getComponents()) {
				found.addAll(all(c, type));
			}
		}
		return found;
	}

	/** The button with the given text under root, or null. */
	public static AbstractButton button(Component root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		return null;
	}

	/** Waits for a visible frame of the given type that holds a button with the given text. */
	public static <T extends Frame> T frame(Class<T> type, String buttonText) throws Exception {
		List<T> found = new ArrayList<T>();
		waitFor("a frame with " + buttonText, () -> {
			for (Frame f : Frame.getFrames()) {
				if (type.isInstance(f) && f.isVisible() && button(f, buttonText) != null) {
					return found.add(type.cast(f));
				}
			}
			return false;
		});
		return found.get(0);
	}

	public static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> f = new FutureTask<T>(task);
		EventQueue.invokeAndWait(f);
		return f.get();
	}

	public static void onEdt(Runnable task) throws Exception {
		EventQueue.invokeAndWait(task);
	}

	/** Polls the condition on the event thread for up to 10 s. */
	public static void waitFor(String what, Condition c) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (onEdt(() -> c.holds())) {
				return;
			}
			Thread.sleep(50);
		}
		fail("Timed out waiting for " + what);
	}
}
