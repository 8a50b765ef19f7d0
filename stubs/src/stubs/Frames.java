/*
 * Part of the stand-in for the video-surveillance server (see StandIn.java), not the real server:
 * draws the JPEG frames that the stand-in's cameras "see", with java.awt headless and ImageIO.
 */
package stubs;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A frame is a plain picture: a scene (horizon and a target) shifted by the camera's pan and tilt
 * and scaled by its zoom, a bar whose place moves with the frame number, and text lines. Text needs
 * a font on the machine; without one the frame is drawn without text.
 */
final class Frames
{
	private static volatile boolean s_textFailed = false;

	private Frames()
	{
	}

	static byte[] jpeg(int width, int height, String[] lines, double pan, double tilt, double zoom, long seq) throws IOException
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(40, 52, 66));
			g.fillRect(0, 0, width, height);

			// The scene moves against the camera: panning right moves it left, tilting up moves it down.
			int cx = (int) (width / 2 - pan * width / 4);
			int cy = (int) (height / 2 + tilt * height / 4);
			g.setColor(new Color(70, 96, 70));
			g.fillRect(0, cy, width, Math.max(0, height - cy));
			int r = (int) Math.max(2, Math.min(width, height) / 6.0 * zoom);
			g.setStroke(new BasicStroke(Math.max(1, Math.min(width, height) / 80f)));
			g.setColor(new Color(220, 170, 60));
			g.drawOval(cx - r, cy - r, 2 * r, 2 * r);
			g.drawLine(cx - r, cy, cx + r, cy);
			g.drawLine(cx, cy - r, cx, cy + r);

			int bar = Math.max(1, width / 16);
			g.setColor(new Color(200, 60, 60));
			g.fillRect((int) ((seq % 16) * bar), height - Math.max(2, height / 30), bar, Math.max(2, height / 30));

			if (!s_textFailed)
			{
				try
				{
					int size = Math.max(9, height / 14);
					g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
					g.setColor(Color.WHITE);
					for (int i = 0; i < lines.length; i++)
					{
						g.drawString(lines[i], size / 2, (i + 1) * (size + size / 4));
					}
				}
				catch (Throwable t)
				{
					// No usable font (fontconfig finds none): frames go on without text.
					s_textFailed = true;
					System.out.println("StandIn: cannot draw text, frames have none (install a font, e.g. fonts-dejavu-core): " + t);
				}
			}
		}
		finally
		{
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
