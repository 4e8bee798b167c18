/*
 * Shows an error message in a modal dialog with a stack trace that can be shown or hidden, and
 * echoes both to standard output. The constructor builds the label and a hidden text area holding
 * the whole throwable chain. show wraps the panel in an option pane whose options are the details
 * button and Close, and actionPerformed toggles the trace and resizes the dialog to fit.
 */
package com.taltalix.ftr.loader;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ExceptionPresenter extends JPanel implements ActionListener {
  
  /**
   * Not added to the panel; it appears as one of the dialog's options through show.
   */
  private JButton detailsBtn;
  private JScrollPane detailsPane;
  private JTextArea details;
  
  public ExceptionPresenter(String message, Throwable t) {
    super(new BorderLayout());
    
    System.out.println(message);
    
    add(new JLabel(message), BorderLayout.NORTH);

    details = new JTextArea(10, 80);
    details.setEditable(false);
    details.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    appendThrowable(details, t);
    // Moves the caret to the start so the scroll pane opens at the top of the trace rather than at
    // its end.
    details.setCaretPosition(0);
    detailsPane = new JScrollPane(details);
    detailsPane.setVisible(false);
    add(detailsPane, BorderLayout.CENTER);
    
    detailsBtn = new JButton("Show Details");
    detailsBtn.addActionListener(this);
  }
  
  /**
   * Writes the throwable and each stack frame indented by four spaces, then recurses into the
   * cause with a "Caused by: " prefix until getCause returns null.
   */
  protected void appendThrowable(JTextArea area, Throwable t) {
    StringBuilder buf = new StringBuilder();
    
    buf.append(cleanString(t)).append('\n');
    for (StackTraceElement traceElem : t.getStackTrace()) {
      buf.append("    ").append(cleanString(traceElem)).append('\n');
    }
    System.out.println(buf.toString());
    area.append(buf.toString());
    
    if (t.getCause() != null) {
      System.out.println("Caused by: ");
      area.append("Caused by: ");
      appendThrowable(area, t.getCause());
    }
  }
  
  protected String cleanString(Object obj) {
    // Replaces the longer package prefix first, so it becomes a single appvendor rather than
    // appvendor.ftr.
    return obj.toString().replaceAll("com.taltalix.ftr", "appvendor").replaceAll("com.taltalix", "appvendor");
  }
  
  public void show(Component owner) {
    JOptionPane pane = new JOptionPane(this,
        JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
        new Object[] { detailsBtn, "Close" }, "Close");
    JDialog dialog = pane.createDialog(owner, "Error");
    dialog.setAlwaysOnTop(true);
    // The option pane dialog is modal, so this blocks until it is closed; only then are its
    // resources released.
    dialog.show();
    dialog.dispose();
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    detailsPane.setVisible(!detailsPane.isShowing());
    // Reads isShowing after the toggle so the button label matches the new state.
    detailsBtn.setText(detailsPane.isShowing() ? "Hide Details" : "Show Details");
    
    Window win = SwingUtilities.getWindowAncestor(this);
    if (win != null) {
      // Packs and then resizes to the preferred size so the dialog grows or shrinks with the
      // details pane.
      win.pack();
      win.setSize(win.getPreferredSize());
    }
  }
}
