package JaldeFen;

import java.util.Base64;
import java.util.HexFormat;

public class Codec
{
  public static String encodeBase64(byte [] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

  /**
   * Hex text to bytes; with lenient, characters other than hex digits are skipped.
   */
  public static byte [] decodeHex(String hex, boolean lenient)
  {
    // Strict parsing throws IllegalArgumentException on any non-hex character or an odd digit
    // count. With lenient, "0a:ff" gives 0x0A 0xFF.
    return HexFormat.of().parseHex(lenient ? hex.replaceAll("[^0-9A-Fa-f]","") : hex);
  }
}
