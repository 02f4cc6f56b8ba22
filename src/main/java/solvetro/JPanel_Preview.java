package solvetro;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * Shows the frame handed to setImage, drawn at its own size from the top left corner.
 */
public class JPanel_Preview extends javax.swing.JPanel {

	private BufferedImage image;

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		}
	}
}
