/**
 * Static screen size fields that any code can change, starting at 400 by 240.
 */
final class scopeSprite
{
  public static int screenWidth = 400;
  public static int screenHeight = 240;
}
