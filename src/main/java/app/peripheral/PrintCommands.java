/*
 * Turns tagged text into printer bytes: buildLine handles one receipt line and buildLabel a whole
 * label. In both, the first two characters of a piece pick what to emit and the rest is the
 * content. buildLine joins bytes from EscPosCommands, while buildLabel builds a text script of
 * label commands separated by CRLF and encodes it in the given charset. Exceptions are caught and
 * printed, so callers get partial or empty bytes instead of an error.
 */
package app.peripheral;

public class PrintCommands {

	public PrintCommands() {
	}

	public static byte[] buildLine(String line,String charset) {

		byte[] rawBytes = new byte[0];

		try {
			String lineType = "";
			// A piece of one character or less gets no type code and no content, so only the
			// trailing line feed is emitted.
			if(line.length() > 1)
			{
				lineType = line.substring(0, 2);
				line = line.substring(2);
			} else {
				line = "";
			}
			// Codes are compared ignoring case, so "BR" or "Cu" match as well.
			if (lineType.equalsIgnoreCase("br")) {
				rawBytes = ByteUtils.concat(rawBytes, EscPosCommands.newLineBytes(1));
			} else if (lineType.equalsIgnoreCase("cu")) {
				// Four line feeds advance the paper before the cut command.
				byte[] cut = new byte[]{
					10,10,10,10
				};
				byte[] cutBuffer = EscPosCommands.cutPaperBytes();
				rawBytes = ByteUtils.concat(rawBytes,cut);
				rawBytes = ByteUtils.concat(rawBytes, cutBuffer);
			}else if (lineType.equalsIgnoreCase("fm")) {
				byte[] beepBuffer = EscPosCommands.beepBytes();
				rawBytes = ByteUtils.concat(rawBytes, beepBuffer);
			}else if (lineType.equalsIgnoreCase("op")) {
				byte[] drawerBuffer = EscPosCommands.openDrawerBytes();
				rawBytes = ByteUtils.concat(rawBytes, drawerBuffer);
			}
			else if (lineType.equalsIgnoreCase("ba")) {
				int margin = 5;
				int barcodeHeight = 100;
				int system = 4;
				// The content after the "ba" code becomes the barcode data.
				rawBytes = ByteUtils.concat(rawBytes , EscPosCommands.barcodeBytes(line,margin,barcodeHeight,system,2));
			}
			else {
				byte[] rawTextBytes = new byte[0];
				int fontMode = 0;
				// Codes "00" to "12" select that font mode and any other code falls back to 0;
				// e.g. "05Total" prints "Total" in mode 5, while "xyTotal" prints "Total" in mode
				// 0.
				switch(lineType){
					case "00": fontMode = 0; break;
					case "01": fontMode = 1; break;
					case "02": fontMode = 2; break;
					case "03": fontMode = 3; break;
					case "04": fontMode = 4; break;
					case "05": fontMode = 5; break;
					case "06": fontMode = 6; break;
					case "07": fontMode = 7; break;
					case "08": fontMode = 8; break;
					case "09": fontMode = 9; break;
					case "10": fontMode = 10; break;
					case "11": fontMode = 11; break;
					case "12": fontMode = 12; break;
					default: fontMode = 0;  break;
				}
				byte[] sFontMode = EscPosCommands.fontModeBytes(fontMode);
				byte[] sText = line.getBytes(charset);

				rawTextBytes = ByteUtils.concat(rawTextBytes, sFontMode);
				rawTextBytes = ByteUtils.concat(rawTextBytes, sText);
				rawBytes = ByteUtils.concat(rawBytes, rawTextBytes);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Every result, even after an exception, ends with a single line feed.
		byte[] lineFeed = {
			10
		};
		rawBytes = ByteUtils.concat(rawBytes, lineFeed);
		return rawBytes;

	}
	public static byte[] buildLabel(String line,String charset) {
		byte[] rawBytes = new byte[0];
		try {
			String script ="";
			script += "SIZE 40 mm,30 mm";
			script += "\r\n";
			script += "GAP 2 mm";
			script += "\r\n";
			script += " DIRECTION 1";
			script += "\r\n";
			script += "CLS";
			script += "\r\n";

			int x=9;//字体原点 9是无偏移
			int y=20;//字体原点 20是无偏移

			int spaceSize = 25;//基础行间距


			// Each piece becomes one TEXT or BARCODE command, and y grows after each so the next
			// command prints lower on the label.
			String[] lines = line.split("br");
			String lineType="";
			for (int i = 0; i<lines.length; i++) {
				String lineData=lines[i];
				String SX="1";//横向放大
				String SY="3";//纵向放大
				lineType="";
				if(lineData.length() > 1)
				{
					lineType = lineData.substring(0, 2);
				}
				// A piece shorter than two characters throws here, and the outer catch then
				// returns an empty array.
				lineData = lines[i].substring(2);
				if (lineType.equalsIgnoreCase("ba")) {
					script += "BARCODE "+x+","+y+",\"128\",70,0,0,2,4,\""+lineData+"\"";
					script += "\r\n";
					// A barcode advances y by a fixed 75 whatever its content.
					y+=75;
				}else{
					char p0 = lineType.charAt(0);
					char p1 = lineType.charAt(1);
					// line spacing depends on the size digit as written, before '0' is mapped to '1'
					char originalP1 = p1;
					// The first digit sets horizontal magnification and the second vertical, and a
					// '0' in either is printed as '1'.
					if(p0=='0'){
						p0='1';
					}
					if(p1=='0'){
						p1='1';
						// A vertical '0' first moves y up by 25*3/5 = 15, and the advance below
						// then adds 25, so such a line takes a net 10.
						y-=spaceSize*3/5;

					}
					// Only digits 1 to 8 pass these checks; any other code, '9' included, emits
					// nothing and leaves y unchanged. E.g. "21Total" prints at magnification 2 by
					// 1 and advances y by 25*7/5 = 35, while "23" advances by 25*16/5 = 80 and
					// vertical digits 4 to 8 print without advancing y.
					if('0'<p0 && p0<'9'){
						if('0'<p1 && p1<'9'){
							SX=p0+"";
							SY=p1+"";
							script += "TEXT "+x+","+y+",\"TSS24.BF2\",0,"+SX+","+SY+",\""+lineData+"\"";
							script += "\r\n";
							if(originalP1=='0'){
								y+=spaceSize;
							}else if(originalP1=='1'){
								y+=spaceSize*7/5;
							}else if(originalP1=='2'){
								y+=spaceSize*12/5;
							}else if(originalP1=='3'){
								y+=spaceSize*16/5;
							}

						}
					}
				}
			}
			script += "PRINT 1,1";
			script += "\r\n";

			// The script is encoded in the caller's charset; after an exception the result stays
			// empty.
			rawBytes = script.getBytes(charset);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return rawBytes;
	}
}
