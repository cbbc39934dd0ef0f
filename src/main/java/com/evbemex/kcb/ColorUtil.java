/*
 * Converts between packed Android colors, 0-255 RGB values and HSL, with all three HSL parts in
 * the range 0 to 1. randomColor picks a weighted hue, lightness and saturation and turns them into
 * a color with hslToColor.
 */
package com.evbemex.kcb;

import android.graphics.Color;

public final class ColorUtil {
 
    /**
     * Returns one channel between p and q for hue offset t. t is first wrapped into 0..1. The
     * value rises over the first sixth, holds at q until one half, falls until two thirds and
     * stays at p after that.
     */
    private static float hue2rgb(float p, float q, float t) {
    	if(t < 0f)
    		t += 1f;
    	if(t > 1f)
    		t -= 1f;
    	if(t < 1f/6f)
    		return p + (q - p) * 6f * t;
    	if(t < 1f/2f)
    		return q;
    	if(t < 2f/3f)
    		return p + (q - p) * (2f/3f - t) * 6f;
    	return p;
  }    
    
  public static int[] hslToRgb(float h, float s, float l) {
	  float r, g, b;

	  if(s == 0f){
		  r = g = b = l; // achromatic
	  }
	  else{
	  	// Worked case: h 0, s 1, l 0.5 give q 1 and p 0. Red reads q, green reads 0, and blue's
	  	// offset wraps to 2/3, so the result is 255, 0, 0.
	  	float q = l < 0.5f
	  			? l * (1f + s)
	  			: l + s - l * s;
	  	float p = 2f * l - q;
	  	r = hue2rgb(p, q, h + 1f / 3f);
	  	g = hue2rgb(p, q, h);
	  	b = hue2rgb(p, q, h - 1f / 3f);
	  }

	  // The cast truncates, so a channel of 0.999 becomes 254 rather than 255.
	  return new int[] {(int) (r * 255), (int) (g * 255), (int) (b * 255)}; 
  }
  
  public static float[] rgbToHsl(int red, int green, int blue) {
	  float r = red / 255f;
	  float g = green / 255f;
	  float b = blue / 255f;
	  float h, s;

	  float max = Math.max(Math.max(r, g), b);
	  float min = Math.min(Math.min(r, g), b);

	  float l = (max + min) / 2f;

	  if(max == min) {
		  h = s = 0; // achromatic
	  }
	  else {
		  float d = max - min;
		  s = l > 0.5 ? d / (2f - max - min) : d / (max + min);

		  if(r == max) {
			  // Hue is counted in sixths of the circle. Adding 6 when green is below blue keeps
			  // the red-sector value non-negative before the division by 6.
			  h = (g - b) / d + (g < b ? 6 : 0);
		  }
		  else if(g == max) {
			  h = (b - r) / d + 2;
		  }
		  else {
			  h = (r - g) / d + 4;
		  }

		  h /= 6;
	  }

	  return new float[] {h, s, l};
  }
  
  public static int hslToColor(float h, float s, float l) {
	  int[] rgb = hslToRgb(h, s, l);
	  return Color.rgb(rgb[0], rgb[1], rgb[2]);
  }
  
  public static float[] colorToHsl(int color) {
	  // The alpha byte is ignored.
	  int b = color & 0xff;
	  int g = (color >> 8) & 0xff;
	  int r = (color >> 16) & 0xff;
	  return rgbToHsl(r, g, b);	  
  }
  
  public static int randomColor() {
	  // pick one of six hue regions with equal chance
	  double rc = Math.random();
	  int hr;
	  // Red crosses the wrap point: 340 plus 0 to 44 gives 340 to 384, and the modulo turns 360 to
	  // 384 into 0 to 24.
	  if (rc < 1/6.) hr = ((int)(Math.random()*45) + 340)%360; // reds
	  else if (rc < 2/6.) hr = (int)(Math.random()*30) + 25; // orange/yellow
	  else if (rc < 3/6.) hr = (int)(Math.random()*10) + 55; // yellow/green
	  else if (rc < 4/6.) hr = (int)(Math.random()*115) + 65; // green
	  else if (rc < 5/6.) hr = (int)(Math.random()*70) + 180; // light blues
	  else hr = (int)(Math.random()*90) + 250; // blues/violet
	  
	  float h = hr/360f; // hue

	  // lightness of .35, .50, .65 or .80 with chances of 15%, 50%, 20% and 15%
	  rc = (float) Math.random();
	  float l;
	  if (rc < .15) l = .35f;
	  else if (rc < .65) l = .50f;
	  else if (rc < .85) l = .65f;
	  else l = .80f;

	  // 80% chance of full saturation, otherwise between .80 and 1
	  rc = (float) Math.random();
	  float s;
	  if (rc > .20) s = 1f;
	  else s = .80f + (float) rc;
	  
	  return hslToColor(h, s, l);
  }
}
