// Stand-in for the application that the loader starts (the definition's default main class).
// It prints the arguments it was given and opens a small window that shows them;
// closing the window ends the program.
package com.taltalix.ftr;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Main {

  public static void main(String[] args) {
    final String text = String.join(" ", args);
    System.out.println("Application started with arguments: " + text);
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JFrame frame = new JFrame("Application");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(new JLabel(text, SwingConstants.CENTER));
        frame.setSize(320, 120);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
      }
    });
  }
}
