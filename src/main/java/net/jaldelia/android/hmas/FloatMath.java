/*
 * Float wrappers for sin, cos and sqrt: computed in double by Math, then narrowed.
 */
package net.jaldelia.android.hmas;

public class FloatMath
{
	public static float sin(float value)
	{
		return (float) Math.sin(value);
	}
	
	public static float cos(float value)
	{
		return (float) Math.cos(value);
	}

	public static float sqrt(float f)
	{
		return (float) Math.sqrt(f);
	}
}
