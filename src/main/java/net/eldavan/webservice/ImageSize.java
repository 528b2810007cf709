package net.eldavan.webservice;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Width and height of an image; superclass of TinyLogo and HeaderBarLogo, whose tables get these
 * two columns. It declares no id, because each subclass declares its own.
 */
@DatabaseTable(tableName = "image_size")
public class ImageSize
{
	/**
	 * Primitive ints: a Width or Height that the JSON leaves out reads as 0.
	 */
	@SerializedName("Width")
	@DatabaseField(columnName = "width")
	protected int	width;

	@SerializedName("Height")
	@DatabaseField(columnName = "height")
	protected int	height;

	public ImageSize()
	{
	}

	/**
	 * Sets both values; the no-argument constructor leaves both at 0.
	 */
	public ImageSize(final int width, final int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return this.width;
	}

	public void setWidth(final int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return this.height;
	}

	public void setHeight(final int height)
	{
		this.height = height;
	}
}
