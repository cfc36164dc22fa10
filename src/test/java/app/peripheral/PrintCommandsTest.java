package app.peripheral;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PrintCommandsTest {

  @Test
  public void buildLineCodes() {
    assertArrayEquals(new byte[] {10, 10, 10, 10, 29, 86, 0, 10}, PrintCommands.buildLine("cu", "GBK"));
    assertArrayEquals(new byte[] {29, 76, 5, 0, 29, 104, 100, 29, 119, 2, 29, 107, 4, '1', '2', 0, 29, 76, 0, 0, 10},
        PrintCommands.buildLine("ba12", "GBK"));
    // an unknown code prints its text in font mode 0
    assertArrayEquals(new byte[] {27, 97, 0, 29, 33, 0, 'x', 10}, PrintCommands.buildLine("zzx", "GBK"));
  }

  @Test
  public void labelPieceShorterThanTwoCharactersGivesAnEmptyScript() {
    assertArrayEquals(new byte[0], PrintCommands.buildLabel("11Tagbr1", "GBK"));
  }
}
