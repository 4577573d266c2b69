/*
 * Reads a text file through a read-only memory map and cuts it into paragraphs by finding
 * line-feed bytes, scanning forward or backward from a byte offset. The charset field sets the
 * scan unit: two bytes for UTF-16LE and UTF-16BE, one byte for any other name. openBook must run
 * first, since every paragraph, range and string method reads mappedBuffer and fileLength.
 * pageStart and pageEnd hold the current page as byte offsets; savePosition and back copy them to
 * and from a saved pair.
 */
package com.bravizo.reader.txt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MappedTextReader {
	  private File file = null;
	  private MappedByteBuffer mappedBuffer = null;
	  /**
	   * Set by openBook to the file length cast to int; forward scans stop here.
	   */
	  public int fileLength =0;
	  public int pageStart = 0;
	  public int pageEnd = 0;
	  private int savedPageStart = 0;
	  private int savedPageEnd = 0;
	  
	  /**
	   * Also the decoding name passed to new String; only the exact names UTF-16LE and UTF-16BE
	   * switch scans to two-byte units.
	   */
	  public String charset = "GBK";
	  
	  /**
	   * Each scan loop and loadFileByte check this and stop early when it is true, returning what
	   * they have so far.
	   */
	  private boolean stopped = false;
	  
	  public MappedTextReader()
	  {
		  
	  }
	  
	/**
	 * Maps the whole file from offset 0; on an IO error the trace is printed and mappedBuffer
	 * keeps its old value, null on a first call.
	 */
	public void openBook(String filename) {
		try {
			file = new File(filename);
			long length = file.length();
			fileLength = (int)length;
			RandomAccessFile raf = new RandomAccessFile(this.file, "r");
			try {
				FileChannel fc =  raf.getChannel();
				
				// The mapping stays valid after the file is closed, so later reads go
				// straight to the mapped bytes.
				mappedBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, length);			
			} finally {
				raf.close();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The length is the distance between the offsets in either order, but copying always starts at
	 * start, so start=10, end=4 returns bytes 10 to 15.
	 */
	public byte[] readUnderline(int start, int end)
	{
		int len = Math.abs(end - start);
		byte[] tmp = new byte[len];
		for (int i=0;i<len;i++)
		{
			tmp[i] = mappedBuffer.get(start + i);
		}
		
		return tmp;
	}
	
	/**
	 * Returns the bytes from nFromPos up to and including the next line feed, or to the file end;
	 * for "ab\ncd" from 0 the loop stops at pos=3 and returns "ab\n". In UTF-16 modes the loop
	 * needs two bytes left, so a lone trailing byte is left out.
	 */
	protected byte[] readParagraphForward(int nFromPos) {
		int pos = nFromPos;
		int begin = pos;
		byte b0, b1;
		if (charset.equals("UTF-16LE")) {
			while (!stopped && pos < fileLength - 1) {
				b0 = mappedBuffer.get(pos++);
				b1 = mappedBuffer.get(pos++);
				if (b0 == 0x0a && b1 == '\0') {
					break;
				}
			}
		} else if (charset.equals("UTF-16BE")) {
			while (!stopped && pos < fileLength - 1) {
				b0 = mappedBuffer.get(pos++);
				b1 = mappedBuffer.get(pos++);
				if (b0 == '\0' && b1 == 0x0a) {
					break;
				}
			}
		} else {
			while (!stopped && pos < fileLength) {
				b0 = mappedBuffer.get(pos++);
				if (b0 == 0x0a) {
					break;
				}
			}
		}
		
		int nParaSize = pos - begin;
		byte[] buf = new byte[nParaSize];
		for (int i = 0; i < nParaSize; i++) {
			buf[i] = mappedBuffer.get(nFromPos + i);
		}
		return buf;
	}
	
	/**
	 * Returns the paragraph ending at nFromPos, starting after the previous line feed. The test
	 * against nEnd - 1 skips the line feed that closes this paragraph: for "ab\ncd\n" with
	 * nFromPos=6, index 5 is passed over, index 2 matches, i becomes 3 and "cd\n" is returned.
	 */
	protected byte[] readParagraphBack(int nFromPos){
		int nEnd = nFromPos;
		int i;
		byte b0,b1;
		if (charset.equals("UTF-16LE")) {
			i = nEnd - 2;
			// The loop runs only while i > 0, so index 0 is never tested and a search with no
			// match returns everything from the file start.
			while (!stopped && i > 0) {
				b0 = mappedBuffer.get(i);
				b1 = mappedBuffer.get(i + 1);
				if (b0 == 0x0a && b1 == '\0' && i != nEnd - 2) {
					i += 2;
					break;
				}
				i--;
			}
			
		} else if (charset.equals("UTF-16BE")) {
			i = nEnd - 2;
			while (!stopped && i > 0) {
				b0 = mappedBuffer.get(i);
				b1 = mappedBuffer.get(i + 1);
				if (b0 == '\0' && b1 == 0x0a && i != nEnd - 2) {
					i += 2;
					break;
				}
				i--;
			}
		} else {
			i = nEnd - 1;
			while (!stopped && i > 0) {
				b0 = mappedBuffer.get(i);
				if (b0 == 0x0a && i != nEnd - 1) {
					i++;
					break;
				}
				i--;
			}
		}
		// Covers a nFromPos too small for the loop, e.g. 0 gives i=-1 and an empty result.
		if (i < 0)
			i = 0;
		int nParaSize = nEnd - i;//数组大小 存放一段落的数组的大小
		int j;
		byte[] buf = new byte[nParaSize];
		for (j = 0; j < nParaSize; j++) {
			buf[j] = mappedBuffer.get(i + j);//存放一段落的数组
		}
		return buf;
	}
	
	/**
	 * True for pos 0 or 1, or when the unit before pos is a line feed: byte pos-1, or bytes pos-2,
	 * pos-1 as 0x0a,0x00 in UTF-16LE and 0x00,0x0a in UTF-16BE.
	 */
	protected boolean testIsParagraphStart(int pos) {
		if (pos <= 1) {
			return true;
		} else {
			byte b0;
			byte b1;
			if (charset.equals("UTF-16LE")) {
				b0 = mappedBuffer.get(pos - 1);
				b1 = mappedBuffer.get(pos - 2);
				if (b0 == '\0' && b1 == 0x0a) {
					return true;
				}
			} else if (charset.equals("UTF-16BE")) {
				b0 = mappedBuffer.get(pos - 1);
				b1 = mappedBuffer.get(pos - 2);
				if (b0 == 0x0a && b1 == '\0') {
					return true;
				}
			} else {
				b0 = mappedBuffer.get(pos - 1);
				if (b0 == 0x0a) {
					return true;
				}
			}
		}
		return false;
	}
	  
	/**
	 * Leaves an empty page range at pos.
	 */
	public void setPosition(int pos) {
		pageStart = pos;
		pageEnd = pos;
	}
	  
	  
	  /**
	   * Reads the whole file into memory in 4096-byte chunks, apart from the mapping; a missing
	   * file or read error is only logged and the bytes gathered so far, possibly none, are
	   * returned.
	   */
	  public byte[] loadFileByte(){
	    ByteArrayOutputStream swapStream = null;
		InputStream fis = null;  
	    try{
		  swapStream = new ByteArrayOutputStream();
	      if (file.isFile() && file.exists()) {
	        fis = new FileInputStream(file);  
		    byte[] buff = new byte[4096];  
		    int rc = 0;
		    while (!stopped) {
		      if ((rc = fis.read(buff)) == -1) {
		        break;
		      }
		      swapStream.write(buff, 0, rc);  
		    }  

		    fis.close();  
	      } else {
	      	System.out.println("找不到指定的文件");
	      }
	    }
	    catch(Exception ex){
	    	System.out.println("读取文件内容出错");
	    	ex.printStackTrace();
	    }
	    
		return swapStream.toByteArray();  
	  }
	  
	  /**
	   * Returns the offset just after the next line feed in b, or b.length if there is none; in
	   * UTF-16 modes a leftover odd byte is stepped over, e.g. b.length=5 ends the loop at 4 and
	   * yields 5.
	   */
	  protected int getParagraphNextStartFromBytes(int pos, byte[] b) {
		byte b0, b1;
		if (charset.equals("UTF-16LE")) {
			while (!stopped && pos < b.length - 1) {
				b0 = b[pos++];
				b1 = b[pos++];
				if (b0 == 0x0a && b1 == '\0') {
					break;
				}
			}
			if (pos == b.length - 1) {
				pos++;
			}
		} else if (charset.equals("UTF-16BE")) {
			while (!stopped && pos < b.length - 1) {
				b0 = b[pos++];
				b1 = b[pos++];
				if (b0 == '\0' && b1 == 0x0a) {
					break;
				}
			}
			if (pos == b.length - 1) {
				pos++;
			}
		} else {
			while (!stopped && pos < b.length) {
				b0 = b[pos++];
				if (b0 == 0x0a) {
					break;
				}
			}
		}

		return pos;
	}
	
	 
	 /**
	  * Only one range is kept, so a second save overwrites the first.
	  */
	 public void savePosition( ) {
		 savedPageStart = pageStart;
		 savedPageEnd = pageEnd;
	 }

	public void back() {
		pageStart = savedPageStart;
		pageEnd = savedPageEnd;
	}
	
	/**
	 * Also clamps pageEnd to fileLength when it has run past the end.
	 */
	public boolean islastPage()
	{
		if (pageEnd >= fileLength) {
			pageEnd = fileLength;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Also resets a negative pageStart to 0.
	 */
	public boolean isfirstPage()
	{
		if (pageStart <= 0) {
			pageStart = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * Decodes bytes start to end-1; a negative range or unsupported charset name yields an empty
	 * string.
	 */
	public String readEndParagraph(int start, int end) {
		int len = end - start;
		if (len >= 0)
		{
			byte[] endBuffer = new byte[len];
		    for (int j = 0; j < len; j++) {
		    	endBuffer[j] = mappedBuffer.get(start + j);
		    }
		    
		    String text = "";
			try {
				text = new String(endBuffer, charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return text;
		}
		
		return "";
	}
	
	/**
	 * Decodes the paragraph readParagraphForward finds at pos, trailing line feed included.
	 */
	public String readCurParagraph(int pos) {
		byte[] endBuffer = readParagraphForward(pos);
		String text = "";
		try {
			text = new String(endBuffer, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	    return text;
	}

}
