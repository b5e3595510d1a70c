/*
 * Loads a sprite sheet from an image plus a binary description of rectangular regions, frames
 * built from positioned region parts, and animation sequences of (frame, delay) steps, then draws
 * frames with optional flips. load must run before getFrame, getDelay or drawFrame, because those
 * read the arrays it fills. When a palette row is chosen, the PNG bytes are patched in memory: two
 * key colours in the PLTE chunk are replaced and that chunk's CRC-32 is recomputed, because PNG
 * decoders check it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {
  Image image = null;
  /**
   * Flat list of region rectangles: region k occupies indices k*4 to k*4+3.
   */
  short regions[] = null;
  /**
   * Each part of frames[i] uses four shorts: region id, a flip/rotate code, and x and y offsets
   * from the draw point.
   */
  short frames[][] = null;
  short steps[][] = null;
  short counts[] = null;
  /**
   * Four signed bytes per frame, read for every frame.
   */
  short frameBytes[][] = null;
  /**
   * Optional block per frame; it stays all zero unless that frame's flag byte is 1.
   */
  short frameShorts[][] = null;
  /**
   * Optional block per sequence, also zero unless its flag byte is 1.
   */
  int frameInts[][] = null;

  /**
   * A palind of -1 reuses palimage. Any other value recolours name.png with that row of palettes.
   * The .bin stream then holds: a 2-byte skipped header; regions of four shorts (x, y, w, h);
   * frames; then per-sequence steps.
   */
  public void load(Image palimage, String name, byte palind) throws Exception {
    if (palind == -1) {
      image = palimage;
    } else {
      image = loadImage("/" + name + ".png", palind);
    }

    InputStream in = getClass().getResourceAsStream("/" + name + ".bin");
    DataInputStream ds = new DataInputStream(in);

    ds.skip(2);

    short nregions = ds.readShort();

    regions = new short[nregions * 4];
    for (int i = 0; i < nregions * 4; i++) {
      regions[i] = ds.readShort();
    }

    short nframes = ds.readShort();

    frameBytes = new short[nframes][4];
    frameShorts = new short[nframes][4];
    frames = new short[nframes][];
    for (int i = 0; i < nframes; i++) {
      for (int j = 0; j < 4;j++) {
        // readByte sign-extends, so a stored 0xFF becomes -1 here.
        frameBytes[i][j] = ds.readByte();
      }
      byte com = ds.readByte();
      // Only a flag of exactly 1 is followed by four shorts. The flag must match the file, or
      // every later field is read from the wrong position.
      if (com == 1) {
        for (int j = 0; j < 4;j++) {
          frameShorts[i][j] = ds.readShort();
        }
      }
      short nparts = ds.readShort();
      frames[i] = new short[nparts * 4];
      for (int j = 0; j < nparts * 4; j++) {
        frames[i][j] = ds.readShort();
      }
    }

    short nsequences = ds.readShort();
    frameInts = new int[nsequences][4];

    steps = new short[nsequences][];
    counts = new short[nsequences];
    for (int i = 0; i < nsequences; i++) {

      byte com = ds.readByte();
      
      if (com == 1) {
        for (int j = 0; j < 4;j++) {
          frameInts[i][j] = ds.readInt();
        }
      }

      short n = ds.readShort();
      counts[i] = n;

      // Steps are stored as (frame, delay) pairs, so sequence i holds counts[i]*2 shorts.
      steps[i] = new short[n * 2];

      for (int j = 0; j < n * 2; j++) {
        steps[i][j] = ds.readShort();
      }

    }
    ds.close();
  }

  /**
   * Returns -1 when either index is out of range. This is indistinguishable from a stored value
   * of -1.
   */
  public int getDelay(int sequence, int step) {
    if (sequence < 0 || sequence >= counts.length) {
      return -1;
    }

    if (step < 0 || step >= counts[sequence]) {
      return -1;
    }

    // Step s sits at index s*2 for its frame and s*2+1 for its delay. For example, step 3 reads
    // index 7.
    return steps[sequence][step * 2 + 1];
  }

  public int getFrame(int sequence, int step) {
    if (sequence < 0 || sequence >= counts.length) {
      return -1;
    }

    if (step < 0 || step >= counts[sequence]) {
      return -1;
    }

    return steps[sequence][step * 2];
  }

  public void drawFrame(Graphics g,int x,int y,int frameIndex, boolean flipX, boolean flipY)
  {
   if(frameIndex < 0 || frameIndex >= frames.length)
   {   
     System.out.println(" frameIndex error");
     return;
   }

   short[] frame = frames[frameIndex];

   for(int i=0;i<frame.length;i+=4)
   {
     short id = frame[i];
     short partX = frame[i+2]; 
     short partY = frame[i+3];

     short ox = regions[id * 4];
     short oy = regions[id * 4 + 1];
     short w = regions[id * 4 + 2];
     short h = regions[id * 4 + 3];

     boolean partFlipX = flipX;
     boolean partFlipY = flipY;

     // transform passed to drawRegion
     int transform;

     // Offsets are mirrored with the whole frame before the draw point is added.
     int dx = partFlipX?-partX:partX;
     int dy = partFlipY?-partY:partY;

     dx = dx+x;
     dy = dy+y;

     transform = Sprite.TRANS_NONE;

     // Part codes 1 to 3 toggle the frame's flips, so a part flipped on X inside a frame flipped
     // on X draws unflipped.
     if(frame[i+1] == 1)
     {
       partFlipX = !partFlipX;
     }
     if(frame[i+1] == 2)
     {
       partFlipY = !partFlipY;
     }
     if(frame[i+1] == 3)
     {
       partFlipX = !partFlipX;
       partFlipY = !partFlipY;
     }

     if(frame[i+1]==4)
     {
       // A quarter turn is shifted left by the region height. A later flip overwrites this
       // transform.
       transform = Sprite.TRANS_ROT90;
       dx = dx - h;
     }

     // Flipped parts shift back by their size so the far edge lands on the mirrored offset. For
     // example, x=100, partX=10, w=16 and an X flip give dx = 100-10-16 = 74.
     if(partFlipX && partFlipY)
     {
       transform = Sprite.TRANS_ROT180;
       dx = dx - w;
       dy = dy - h;
     } else
       if(partFlipX)
       {
         dx = dx - w;
         transform = Sprite.TRANS_MIRROR;
       } else
         if (partFlipY)
         {
           dy = dy - h;
           transform = Sprite.TRANS_MIRROR_ROT180;
         }

     // The clip is narrowed to the part's rectangle so nothing outside that region of the sheet is
     // drawn.
     g.setClip(dx,dy,w,h);
     g.drawRegion(image, ox, oy, w, h,transform, dx, dy , Graphics.TOP | Graphics.LEFT );      
   }
  }

  private int[][] palettes =
    {
      {0xa38ecd,0x7e64b1},
      {0x8bd452,0x69c425}
    };


  private static int[] crcTable = initCrcTable();

  /**
   * Builds the 256-entry lookup for the reflected CRC-32 polynomial 0xEDB88320 that PNG uses.
   */
  private static int[] initCrcTable()
  {
    int[] crcTable = new int[256];

    for (int n = 0; n < 256; n++)
    {

      int c = n;

      for (int k = 0; k < 8; k++)
      {
        if ((c & 1) == 0)
          c = c >>> 1;
        else
          c = 0xedb88320 ^ (c >>> 1);
      }
      crcTable[n] = c;
    }
    return crcTable;
  }

  // Replaces two key colours in the PNG palette and rewrites the chunk CRC
  private Image loadImage(String filename, int index) {
    byte[] bytes = readResource(filename);

    // 41 is where PLTE data starts when PLTE directly follows IHDR: 8 signature bytes, 25 bytes of
    // IHDR chunk, then 4 length and 4 type bytes.
    int i = 41;
    int pos = 0;
    // Only the low byte of the PLTE length is read, unsigned. It is a byte count, so the loop below
    // steps three bytes per RGB entry until it is reached.
    int ncolors = bytes[36] & 0xFF;

    int r1 = 0x8e;
    int g1 = 0xce;
    int b1 = 0xbf;

    while (pos < ncolors) {
      if (bytes[i] == (byte) r1 && bytes[i + 1] == (byte) g1 &&    bytes[i + 2] == (byte) b1) {
        bytes[i] = (byte) ((palettes[index][0] >> 16) & 255);
        bytes[i + 1] = (byte) ((palettes[index][0] >> 8) & 255);
        bytes[i + 2] = (byte) (palettes[index][0] & 255);
      }

      int r2 = 0x64;
      int g2 = 0xb2;
      int b2 = 0xa0;

      if (bytes[i] == (byte) r2 && bytes[i + 1] == (byte) g2 &&    bytes[i + 2] == (byte) b2) {
        bytes[i] = (byte) ((palettes[index][1] >> 16) & 255);
        bytes[i + 1] = (byte) ((palettes[index][1] >> 8) & 255);
        bytes[i + 2] = (byte) (palettes[index][1] & 255);
      }
      pos += 3;
      i += 3;
    }

    // The PNG CRC covers the 4 type bytes plus the data. For example, 6 data bytes end the loop at
    // i=47, so start=37 and the CRC of bytes 37 to 46 is written at 47 to 50.
    ncolors += 4;
    int start = i - ncolors;

    int crc = crc32(bytes, start, ncolors);

    // The CRC is written big-endian right after the chunk data, overwriting the stored value.
    writeInt(bytes, start + ncolors, crc);

    return Image.createImage(bytes, 0, bytes.length);
  }

  public byte[] readResource(String name)
  {
    byte[] bytes = null;
    InputStream in = null;
    DataInputStream ds = null;
    try
    {
      in = getClass().getResourceAsStream(name);
      ds = new DataInputStream(in);

      byte[] temp = new byte[10240];

      // A single read of at most 10240 bytes, so the result holds only what that one call
      // returned.
      int l = ds.read(temp);
      bytes = new byte[l];

      System.arraycopy(temp, 0, bytes, 0, l);

      temp = null;
      in = null;
      ds.close();
      ds = null;
      System.gc();
    }
    catch (Exception ex)
    {
      // Any exception is printed rather than thrown, and the method then returns whatever bytes
      // holds, null if the copy never happened.
      System.out.println("ERROR: " + ex);
    }

    return bytes;
  }

  private static void writeInt(byte a[], int offset, int value)
  {
    // Writes value big-endian, as PNG stores integers: the lowest byte goes at offset+3.
    a[(offset + 3)] = (byte)(value & 0xFF);
    value >>>= 8;
    a[(offset + 2)] = (byte)(value & 0xFF);
    value >>>= 8;
    a[(offset + 1)] = (byte)(value & 0xFF);
    value >>>= 8;
    a[offset] = (byte)value;
  }

  private static int crc32(byte[] buf, int offset, int length)
  {
    // Starts from all ones and inverts at the end, as PNG's CRC-32 requires; each byte indexes the
    // table with the low 8 bits of the running CRC.
    int crc = -1;
    int n = 0;

    while (length-- > 0)
    {
      n = buf[(offset++)] & 0xFF;
      crc = crcTable[(crc ^ n) & 0xFF] ^ crc >>> 8;
    }

    return crc ^ 0xFFFFFFFF;
  }

}
