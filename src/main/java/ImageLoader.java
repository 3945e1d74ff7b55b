/*
 * Loads colour palettes, decodes pictures into Labels images, and keeps numbered slots of pictures
 * and sprite instances that FrameSet commands point at. queueSlot either decodes a picture at once
 * or adds a request to a key-sorted queue. processQueue handles one queued request per call, and
 * getPictureAt returns null for a slot until its request runs. loadPalettes must run before any
 * palette-mode picture is decoded. Sprite data and pictures loaded by id are cached in Hashtables,
 * and blendColor mixes ARGB colours one channel at a time.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

   private static int[][] palettes;
   /**
    * Index i of pictures, slotKeys, slotModes, slotOffsets and slotFlags all describe the same
    * slot. pictures.size() counts the slots in use; the arrays may be longer.
    */
   private static Vector pictures = new Vector(483, 483);
   /**
    * Holds five-int records {slot, key, mode, transform, scale}. queueSize counts the records and
    * queueIndex is the next one to process.
    */
   private static int[] queue;
   private static int queueSize;
   private static int queueIndex;
   private static short[] slotFlags = new short[483];
   private static int[] slotKeys = new int[483];
   private static byte[] slotModes = new byte[483];
   private static short[] slotOffsets = new short[483];
   private static Vector instances;
   private static short[] instanceKeys;
   private static int[] instanceIds;
   private static Hashtable imageCache;
   private static Hashtable spriteCache;
   private static Object placeholder;

   public static void loadPalettes() {
      Sprite.spriteList = new Vector();
      // this resource lists the resource ids of all palettes
      DataReader indexReader = Device.openReader(1507341);
      // Each index entry is a four-byte id, so a 12-byte index yields three palettes.
      int paletteCount = indexReader.size() >> 2;
      palettes = new int[paletteCount][];

      for(int i = 0; i < paletteCount; ++i) {
         try {
            // the readers throw EOFException without declaring it
            if(false) {
               throw (IOException)null;
            }

            // An EOFException from these readers is caught below, so a short palette stays
            // incomplete while the later palettes still load.
            int paletteId = indexReader.readInt();
            DataReader paletteReader;
            int colorCount = (paletteReader = Device.openReader(paletteId)).size() / 3;
            palettes[i] = new int[colorCount];

            for(int j = 0; j < colorCount; ++j) {
               // Each colour is three bytes of red, green and blue, and the top byte is set to
               // fully opaque.
               palettes[i][j] = paletteReader.readUnsignedByte() << 16 | paletteReader.readUnsignedByte() << 8 | paletteReader.readUnsignedByte() | -16777216;
            }

            // the first palette entry is transparent
            palettes[i][0] = 0;
         } catch (IOException e) {
         }
      }

   }

   public static void resetQueue() {
      queueIndex = 0;
   }

   private static SpriteData createSprite(int id, boolean loadNow) {
      // Requesting sprite data without loadNow restarts the picture queue from its first record.
      if(!loadNow) {
         queueIndex = 0;
      }

      if(spriteCache == null) {
         spriteCache = new Hashtable();
      } else {
         SpriteData cached;
         // Ids are boxed as Integer keys, so a repeated id returns the cached SpriteData.
         if((cached = (SpriteData)spriteCache.get(new Integer(id))) != null) {
            return cached;
         }
      }

      SpriteData data = null;

      try {
         // the constructor may throw IOException without declaring it
         if(false) {
            throw (IOException)null;
         }

         data = new SpriteData(id, loadNow);
      } catch (IOException e) {
      }

      spriteCache.put(new Integer(id), data);
      return data;
   }

   public static SpriteData getSprite(int id) {
      return createSprite(id, false);
   }

   public static SpriteData[] getSprites(int[] ids) {
      int[] idList = ids;
      SpriteData[] sprites = new SpriteData[ids.length];

      for(int i = 0; i < idList.length; ++i) {
         sprites[i] = createSprite(idList[i], false);
      }

      return sprites;
   }

   public static Image getImage(int id) {
      return getPicture(id).image;
   }

   public static Labels getPicture(int id) {
      return loadPicture(id, 0, 1024);
   }

   private static Labels loadPicture(int id, int transform, int scale) {
      Labels picture = null;
      // An id of -1 yields null without touching the cache.
      if(id != -1) {
         Labels cached;
         if(imageCache == null) {
            cached = null;
         } else {
            cached = (Labels)imageCache.get("0.1024.1024." + id);
         }

         picture = cached;
         if(cached != null) {
            return picture;
         }

         DataReader reader = Device.openReader(id);

         try {
            // the readers throw EOFException without declaring it
            if(false) {
               throw (IOException)null;
            }

            // The header is a byte whose high nibble is the scale minus one, then an int resource
            // key and a mode byte. A nibble of 1 decodes at 2048, double size.
            int pictureScale = (reader.readUnsignedByte() >> 4) + 1;
            picture = decodePicture(reader.readInt(), reader.readUnsignedByte(), 0, pictureScale << 10);
         } catch (IOException e) {
         }

         if(imageCache == null) {
            imageCache = new Hashtable();
         }

         imageCache.put("0.1024.1024." + id, picture);
      }

      return picture;
   }

   public static void queueSlot(int key, int mode, int transform, int scale, boolean loadNow, int[] result) {
      result[1] = 0;
      // Precedence makes this (scale - 1) << 8, so scale 3 gives 512. For the 1..16 scale that
      // FrameSet passes, the largest offset, 3840, fits in a short.
      int offset = scale - 1 << 8;
      int found = -1;
      int index = pictures.size();

      // Searches the newest slot first. A key of -1 matches any slot holding -1; other keys must
      // also match mode and scale offset. The transform plays no part in the match.
      while(--index >= 0) {
         if(slotKeys[index] == key && (key == -1 || mode == (slotModes[index] & 255) && offset == slotOffsets[index])) {
            found = index;
            break;
         }
      }

      if(found == -1) {
         int slot;
         // When the slot arrays are full they all double together, for example from 483 to 966,
         // and only the used part is copied.
         if((slot = pictures.size()) == slotKeys.length) {
            int newLength = slot << 1;
            int[] newKeys = new int[newLength];
            byte[] newModes = new byte[newLength];
            short[] newFlags = new short[newLength];
            short[] newOffsets = new short[newLength];
            System.arraycopy(slotKeys, 0, newKeys, 0, slot);
            System.arraycopy(slotModes, 0, newModes, 0, slot);
            System.arraycopy(slotFlags, 0, newFlags, 0, slot);
            System.arraycopy(slotOffsets, 0, newOffsets, 0, slot);
            slotKeys = newKeys;
            slotModes = newModes;
            slotFlags = newFlags;
            slotOffsets = newOffsets;
         }

         slotFlags[slot] = 0;
         slotKeys[slot] = key;
         slotModes[slot] = (byte)mode;
         slotOffsets[slot] = (short)offset;
         if(slot == pictures.size()) {
            pictures.addElement((Object)null);
         }

         // Here the picture is decoded at scale << 10, so scale 1 gives 1024, the unscaled size.
         if(loadNow) {
            Labels picture = decodePicture(key, mode, 0, scale << 10);
            pictures.setElementAt(picture, slot);
         } else {
            if(queue == null) {
               queue = new int[483 * 5];
            }

            int pos;
            if((pos = queueSize * 5) == queue.length) {
               int[] newQueue = new int[queue.length << 1];
               System.arraycopy(queue, 0, newQueue, 0, pos);
               queue = newQueue;
            }

            queue[pos] = slot;
            queue[pos + 1] = key;
            queue[pos + 2] = mode;
            queue[pos + 3] = 0;
            queue[pos + 4] = scale;
            ++queueSize;

            // keep the queue sorted by resource key
            for(; pos > 0 && queue[pos + 1] < queue[pos + 1 - 5]; pos -= 5) {
               // Each pass swaps the new record, five ints at a time, with the one before it. The
               // walk stops at an equal key, so records with the same key keep their arrival
               // order.
               int count = 5;
               int previous = pos - 5;
               int current = pos;

               while(--count >= 0) {
                  int swap = queue[current];
                  queue[current] = queue[previous];
                  queue[previous] = swap;
                  ++current;
                  ++previous;
               }
            }
         }

         // result[0] is the slot index and result[1] echoes the transform, both for a new slot and
         // for a reused one.
         result[0] = slot;
         result[1] = transform;
         return;
      }

      result[0] = found;
      result[1] = transform;
   }

   public static int getQueueSize() {
      return queueSize;
   }

   /**
    * Handles only the record at queueIndex, so at least one record must be queued. A slot that is
    * already filled is not decoded again. After the last record the queue is dropped and both
    * counters reset.
    */
   public static void processQueue() {
      int pos = queueIndex * 5;
      int slot;
      if(getPictureAt(slot = queue[pos++]) == null) {
         Labels picture = decodePicture(queue[pos++], queue[pos++], queue[pos++], queue[pos] << 10);
         pictures.setElementAt(picture, slot);
      }

      if(++queueIndex == queueSize) {
         queue = null;
         queueIndex = 0;
         queueSize = 0;
      }
   }

   private static Labels decodePicture(int id, int mode, int transform, int scale) {
      // Mode 253 wraps the id in a Labels directly and reads no bytes.
      if(mode == 253) {
         return new Labels(id);
      }

      byte[] data;
      // The first two bytes give the width, big-endian. Palette data has a ten-byte header and one
      // byte per pixel, so 58 bytes at width 4 give 12 rows. Any other mode indexes palettes.
      int width = (data = Device.readBytes(id))[0] << 8 | data[1] & 255;
      int[] palette = null;
      int format;
      int headerSize;
      int height;
      if(mode != 254 && mode != 255) {
         headerSize = 10;
         height = (data.length - 10) / width;
         palette = palettes[mode];
         format = -1;
      } else {
         format = mode;
         headerSize = 2;
         // For mode 254, width 2 and 26 bytes give 12 bytes per column, which is 4 rows of three
         // bytes.
         int columnBytes = (data.length - 2) / width;
         if(mode == 254) {
            height = columnBytes / 3;
         } else {
            height = columnBytes >> 2;
         }
      }

      // palette pixels take one byte, 254 is RGB and 255 is RGBA
      int bytesPerPixel = 4;
      if(format == -1) {
         bytesPerPixel = 1;
      } else if(format == 254) {
         bytesPerPixel = 3;
      }

      int scaledWidth = scaleDimension(width, scale);
      int scaledHeight = scaleDimension(height, scale);
      int[] pixels = new int[scaledWidth * scaledHeight];
      int out = 0;

      for(int row = 0; row < scaledHeight; ++row) {
         int sourceRow = row;
         // Scaling picks the nearest pixel in 1/1024 units: at scale 2048, output row 5 reads
         // source row 5120 / 2048 = 2.
         if(scale != 1024) {
            sourceRow = (sourceRow << 10) / scale;
         }

         int rowStart = sourceRow * (width * bytesPerPixel) + headerSize;
         // Unscaled palette rows take a shorter path with one palette lookup per byte and no
         // column arithmetic.
         if(format == -1 && scale == 1024) {
            int source = rowStart;
            int count = scaledWidth;

            while(--count >= 0) {
               pixels[out++] = palette[data[source++] & 255];
            }
         } else {
            for(int column = 0; column < scaledWidth; ++column) {
               int sourceColumn = column;
               if(scale != 1024) {
                  sourceColumn = (sourceColumn << 10) / scale;
               }

               int source = rowStart + sourceColumn * bytesPerPixel;
               if(format == -1) {
                  pixels[out++] = palette[data[source] & 255];
               } else {
                  int red = (data[source] & 255) << 16;
                  ++source;
                  int green = (data[source] & 255) << 8;
                  ++source;
                  int blue = data[source] & 255;
                  if(format == 255) {
                     ++source;
                     int alpha = (data[source] & 255) << 24;
                     pixels[out++] = alpha | red | green | blue;
                  } else {
                     pixels[out++] = -16777216 | red | green | blue;
                  }
               }
            }
         }
      }

      // Bits 1 and 2 together rotate the image, bit 1 alone mirrors it left to right, and any
      // other non-zero value mirrors it top to bottom.
      if(transform != 0) {
         if((transform & 3) == 3) {
            // rotate by 180 degrees
            int front = 0;
            int total = scaledWidth * scaledHeight;
            int half = total >> 1;
            int back = total - 1;

            // Reversing the whole pixel array gives the turn. With 5 pixels, half is 2, and pairs
            // (4,0), (3,1) and (2,2) are swapped.
            while(back >= half) {
               int swap = pixels[back];
               pixels[back--] = pixels[front];
               pixels[front++] = swap;
            }
         } else if((transform & 1) != 0) {
            // mirror horizontally
            int halfWidth = scaledWidth >> 1;
            int pos = 0;
            int rows = scaledHeight;

            while(--rows >= 0) {
               int right = pos + scaledWidth - 1;
               int end = pos + halfWidth;

               while(pos < end) {
                  int swap = pixels[pos];
                  pixels[pos++] = pixels[right];
                  pixels[right--] = swap;
               }

               // After halfWidth swaps, pos sits halfWidth into the row, so this step moves it to
               // the start of the next row.
               pos += scaledWidth - halfWidth;
            }
         } else {
            // mirror vertically
            int lastRow = (scaledHeight - 1) * scaledWidth;
            int halfRows = (scaledHeight >> 1) * scaledWidth;
            int column = scaledWidth;

            while(--column >= 0) {
               int top = column;
               int bottom = lastRow + column;
               int end = top + halfRows;

               while(top < end) {
                  int swap = pixels[top];
                  pixels[top] = pixels[bottom];
                  pixels[bottom] = swap;
                  top += scaledWidth;
                  bottom -= scaledWidth;
               }
            }
         }
      }

      int imageWidth = scaleDimension(width, scale);
      int imageHeight = scaleDimension(height, scale);
      // Alpha is kept for palette and RGBA pixels, so palette entry 0 draws transparent, while RGB
      // images are opaque.
      return new Labels(Image.createRGBImage(pixels, imageWidth, imageHeight, format != 254));
   }

   /**
    * Applies a 1/1024 fixed-point scale, so width 30 at 1536 gives 45. Any result below 1 becomes
    * 1.
    */
   private static int scaleDimension(int value, int scale) {
      int scaled = value * scale >> 10;
      return scaled > 0?scaled:1;
   }

   public static final int getColorValue(int index) {
      return Colors.getColor(index);
   }

   /**
    * Returns the slot of a live instance with the same id. Otherwise it takes the first empty
    * slot, or appends one when none is empty. The id and key arrays double once the slot reaches
    * their length.
    */
   public static int addInstance(int id, boolean loadNow) {
      if(instanceIds == null) {
         instanceIds = new int[483];
         instanceKeys = new short[483];
         instances = new Vector(483);
      }

      int size = instances.size();

      for(int i = 0; i < size; ++i) {
         if(id == instanceIds[i] && instances.elementAt(i) != null) {
            return i;
         }
      }

      int slot;
      for(slot = 0; slot < size && instances.elementAt(slot) != null; ++slot) {
         ;
      }

      if(slot >= instanceIds.length) {
         int oldLength = instanceIds.length;
         int newLength = oldLength << 1;
         short[] newKeys = new short[newLength];
         int[] newIds = new int[newLength];
         System.arraycopy(instanceKeys, 0, newKeys, 0, oldLength);
         System.arraycopy(instanceIds, 0, newIds, 0, oldLength);
         instanceKeys = newKeys;
         instanceIds = newIds;
      }

      if(slot == size) {
         instances.addElement((Object)null);
      }

      if(placeholder == null) {
         placeholder = new Object();
      }

      // reserve the slot while the sprite data is loaded
      instances.setElementAt(placeholder, slot);
      instanceIds[slot] = id;
      // Until the Sprite replaces it, the non-null placeholder keeps the free-slot scan from
      // handing this slot out again.
      SpriteData data = createSprite(id, loadNow);
      Sprite sprite;
      (sprite = new Sprite(data)).setFrame(0, -2, false);
      instances.setElementAt(sprite, slot);
      return slot;
   }

   public static Labels getPictureAt(int slot) {
      return (Labels)pictures.elementAt(slot);
   }

   public static Sprite getInstance(int slot) {
      return (Sprite)instances.elementAt(slot);
   }

   public static int blendColor(int from, int to, int step, int steps) {
      // Each channel is mixed on its own. Green stays in place under the 0xff00 mask and is masked
      // again to clear the bits the division leaves below it. Halfway from 0xFF000000 to
      // 0xFF0000FF gives blue 127, so the result is 0xFF00007F.
      return lerp(from >>> 24, to >>> 24, step, steps) << 24 | lerp(from >> 16 & 255, to >> 16 & 255, step, steps) << 16 | lerp(from & 0xff00, to & 0xff00, step, steps) & 0xff00 | lerp(from & 255, to & 255, step, steps);
   }

   public static int lerp(int from, int to, int step, int steps) {
      // Integer division truncates toward zero, so lerp(0, 255, 1, 2) gives 127. steps must not be
      // zero.
      return from + (to - from) * step / steps;
   }

}
