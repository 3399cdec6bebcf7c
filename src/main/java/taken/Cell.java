/*
 * A board item at a grid cell, with its pixel position fixed at 12 pixels per cell and a state
 * that starts at 4.
 */
package taken;

public class Cell {
	public int gridX;
	public int gridY;
	public int pixelX;
	public int pixelY;
	public int state;
	public int kind;
	public int frame;
	public int value;

	public Cell(int xCoord, int yCoord, int type, int val) {
		this.gridX = xCoord;
		this.gridY = yCoord;
		this.pixelX = this.gridX * 12;
		this.pixelY = this.gridY * 12;
		this.state = 4;
		this.kind = type;
		this.value = val;
	}

	public void setState(int newState) {
		state = newState;
		frame = 0;
	}
}
