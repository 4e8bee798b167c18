/*
 * Shows a real ExceptionPresenter dialog for an exception that has a cause, and inspects its Swing
 * components. show runs on a helper thread while the test polls for the visible dialog. The test
 * then reads the details text area and toggles the details pane with its button on the event
 * dispatch thread. Finally it clicks Close and checks that show has returned.
 */
package com.taltalix.ftr.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ExceptionPresenterTest {

  @Test
  void detailsShowExceptionAndCauseAndButtonTogglesThem() throws Exception {
    // Both messages contain the package prefix, and so do the test's own stack frames; the details
    // are expected to replace that prefix with appvendor.
    Exception e = new IllegalStateException("outer com.taltalix.ftr.Part",
        new IOException("inner com.taltalix.Other"));
    ExceptionPresenter presenter = new ExceptionPresenter("Failed", e);
    // show is expected to return only once the dialog closes, so it runs off the test thread; the
    // join at the end checks that it did return.
    Thread shower = new Thread(() -> presenter.show(null));
    shower.start();

    JDialog dialog = waitForDialog();
    String details = find(dialog, JTextArea.class, null).getText();
    // The details begin with the exception's string form, and then carry a Caused by line for the
    // cause, with the prefix rewritten everywhere.
    assertTrue(details.startsWith("java.lang.IllegalStateException: outer appvendor.Part\n"), details);
    assertTrue(details.contains("Caused by: java.io.IOException: inner appvendor.Other\n"), details);
    assertTrue(details.contains("appvendor.loader.ExceptionPresenterTest"), details);
    assertFalse(details.contains("com.taltalix"), details);

    JScrollPane detailsPane = find(dialog, JScrollPane.class, null);
    AbstractButton button = find(dialog, AbstractButton.class, "Show Details");
    // The pane starts hidden; isShowing after a click also requires every ancestor to be
    // displayed.
    assertFalse(detailsPane.isVisible());
    // Clicks run on the event dispatch thread, and invokeAndWait lets their handlers finish before
    // the checks that follow.
    SwingUtilities.invokeAndWait(button::doClick);
    assertEquals("Hide Details", button.getText());
    assertTrue(detailsPane.isShowing());
    SwingUtilities.invokeAndWait(button::doClick);
    assertEquals("Show Details", button.getText());
    assertFalse(detailsPane.isVisible());

    SwingUtilities.invokeAndWait(find(dialog, AbstractButton.class, "Close")::doClick);
    shower.join(5000);
    assertFalse(shower.isAlive());
  }

  private static JDialog waitForDialog() throws InterruptedException {
    // Polls up to 100 times with 50 ms pauses, about 5 seconds in all, for the first JDialog that
    // is showing.
    for (int i = 0; i < 100; i++) {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          return (JDialog) window;
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog shown");
  }

  private static <T extends Component> T find(Container container, Class<T> type, String text) {
    for (Component child : container.getComponents()) {
      // With a null text, the first instance found depth-first is returned; a non-null text casts
      // the child to AbstractButton, so it suits only button types.
      if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
        return type.cast(child);
      }
      if (child instanceof Container) {
        T found = find((Container) child, type, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
