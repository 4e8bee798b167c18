/*
 * Borderless startup window with a logo band, a status line and a thin progress bar, shared
 * through a lazily created singleton. startup packs and centres it. setText, resetProgress and
 * updateProgress may be called from any thread and reach the event dispatch thread through
 * UpdateRunnable, where a reset switches the bar from indeterminate to a 0..max range and later
 * updates move it.
 */
package com.taltalix.ftr.loader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

public class Splash extends JWindow implements ProgressUpdater {

  /**
   * Created on the first instance call; later calls return the same window.
   */
  private static Splash INSTANCE;
  
  private JPanel panel;
  private JLabel textLbl;
  private JProgressBar progressBar;
  
  protected Splash() {
    JLabel logo = new JLabel();
    logo.setIcon(new ImageIcon(getClass().getResource("/com/taltalix/ftr/loader/logo.png")));
    JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    topPanel.add(logo);
    topPanel.setBorder(new MatteBorder(0, 0, 4, 0, new Color(0xe3a832)));
    topPanel.setBackground(new Color(0x9e9b94));
    
    textLbl = new JLabel(" ");
    textLbl.setFont(new Font("Verdana", Font.PLAIN, 10));
    textLbl.setBorder(new EmptyBorder(1, 3, 1, 3));
    
    progressBar = new JProgressBar();
    progressBar.setIndeterminate(true);
    progressBar.setBorderPainted(false);
    Dimension d = progressBar.getPreferredSize();
    // Only the height is forced to 5 pixels; the width keeps its preferred value.
    d.height = 5;
    progressBar.setPreferredSize(d);
    
    panel = new JPanel(new BorderLayout());
    panel.add(topPanel, BorderLayout.NORTH);
    panel.add(textLbl, BorderLayout.CENTER);
    panel.add(progressBar, BorderLayout.SOUTH);
    panel.setBorder(new LineBorder(Color.black, 1));
    setContentPane(panel);
    
    d = panel.getPreferredSize();
    // Widens the content by half, e.g. 240 to 360; the compound assignment truncates back to int.
    d.width *= 1.5;
    panel.setPreferredSize(d);
  }
  
  public static Splash instance() {
    if (INSTANCE == null) {
      INSTANCE = new Splash();
    }
    return INSTANCE;
  }
  
  public void startup() {
    this.pack();
    
    Dimension screenSize = this.getToolkit().getScreenSize();
    // Centres the window: e.g. a 1920-wide screen and a 360-wide window give x = 780.
    this.setLocation((screenSize.width - this.getWidth()) / 2,
                     (screenSize.height - this.getHeight()) / 2);

    this.setVisible(true);
  }
  
  public void setText(String text) {
    runOnEventThread(new UpdateRunnable(text));
  }
  
  protected void runOnEventThread(Runnable r) {
    // Runs at once on the event thread; otherwise invokeLater queues it, so calls from the
    // download thread are applied in order without blocking that thread.
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    }
    else {
      SwingUtilities.invokeLater(r);
    }
  }
  
  @Override
  public void resetProgress(String message, int max) {
    runOnEventThread(new UpdateRunnable(message, max));
  }
  
  @Override
  public void updateProgress(int value) {
    runOnEventThread(new UpdateRunnable(value));
  }
  
  private class UpdateRunnable implements Runnable {

    private String message;
    /**
     * -1 means no value: a text-only update, or a progress update carrying no message.
     */
    private int value;
    
    private UpdateRunnable(String message) {
      this(message, -1);
    }
    
    private UpdateRunnable(int value) {
      this(null, value);
    }
    
    private UpdateRunnable(String message, int value) {
      this.message = message;
      this.value = value;
    }
    
    @Override
    public void run() {
      if (message != null) {
        textLbl.setText(message);
        // A reset with an unknown length (-1) changes only the text and leaves the bar in its
        // current mode.
        if (value > -1) {
          progressBar.setIndeterminate(false);
          progressBar.setMinimum(0);
          progressBar.setMaximum(value);
          progressBar.setValue(0);
        }
      }
      else if (value > -1) {
        progressBar.setValue(value);
      }
      
      panel.repaint();
    }
  }
}
