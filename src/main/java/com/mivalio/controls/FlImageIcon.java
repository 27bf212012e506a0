package com.mivalio.controls;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An icon by name, read from the resource images/&lt;name&gt;.png beside this class. A name
 * without an image is drawn as its first letter in a 16 by 16 square.
 */
public class FlImageIcon extends ImageIcon {

  public FlImageIcon(String name) {
    URL url = FlImageIcon.class.getResource("images/" + name + ".png");
    if (url != null) {
      setImage(new ImageIcon(url).getImage());
    } else {
      setImage(letterImage(name));
    }
    setDescription(name);
  }

  private static BufferedImage letterImage(String name) {
    BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setColor(Color.DARK_GRAY);
    g.drawRect(0, 0, 15, 15);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
    String letter = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
    int w = g.getFontMetrics().stringWidth(letter);
    g.drawString(letter, (16 - w) / 2, 12);
    g.dispose();
    return img;
  }
}
