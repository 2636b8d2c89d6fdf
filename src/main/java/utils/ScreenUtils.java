package utils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

public final class ScreenUtils {

	public static final void setMiddleScreen(Window window){

		Point screenSize = getScreenSize();
		// Halving the screen size gives the centre; e.g. on a 1920-wide screen a 400-wide window
		// gets x = 960 - 200 = 760.
		int x = (int) (screenSize.getX()/2 - window.getWidth() / 2);
		int y = (int) (screenSize.getY()/2 - window.getHeight() / 2);
		window.setLocation(x, y);
	}
	 
	private static Point getScreenSize() {

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dimension = toolkit.getScreenSize ();

		return new Point((int)dimension.getWidth(), (int)dimension.getHeight());

	} 
	
}//ScreenUtils ...
