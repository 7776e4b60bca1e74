// Stand-in for the game API's ModelData: an unlit model from the cache, edited before it is lit.
package net.runelite.api;

public interface ModelData
{
	ModelData cloneVertices();

	ModelData cloneColors();

	ModelData cloneTextures();

	ModelData cloneTransparencies(boolean clone);

	ModelData rotateY90Ccw();

	ModelData recolor(short colorToReplace, short colorToReplaceWith);

	ModelData retexture(short find, short replace);

	ModelData scale(int x, int y, int z);

	byte[] getFaceTransparencies();

	Model light();
}
