/**
 * Parses one block of frame rectangles and int-array draw commands from a DataReader, then replays
 * those commands onto the device canvas. read must run before draw, getFrame or hasSpriteCommand
 * unless the constructor was given empty=true. Picture commands obtain a slot from
 * ImageLoader.queueSlot and sprite commands obtain an instance slot from ImageLoader.addInstance,
 * so draw only looks slot numbers up. getImage builds one Labels from the sprite on first use and
 * keeps it until clearCache.
 */
public final class FrameSet {
   private Rect[] frames;
   private int[][] frameCommands;
   private Labels cachedImage;
   private SpriteData sprite;
   private static final Rect[] EMPTY_FRAMES = new Rect[0];
   private static final int[][] EMPTY_COMMANDS = new int[0][];
   /**
    * Shared scratch array that queueSlot fills with a slot and a transform; read copies both
    * values out right after each call.
    */
   private static int[] drawResult = new int[2];

   public FrameSet(boolean empty, SpriteData sprite) {
      if(empty) {
         this.frames = EMPTY_FRAMES;
         this.frameCommands = EMPTY_COMMANDS;
      }

      this.sprite = sprite;
   }

   /**
    * compact selects signed or unsigned bytes instead of shorts for coordinates. loadNow is passed
    * on to ImageLoader.
    */
   public final void read(DataReader reader, boolean compact, boolean loadNow) {
      if(compact) {
         reader.readUnsignedByte();
         reader.readUnsignedByte();
      } else {
         reader.readShort();
         reader.readShort();
      }

      int frameCount = reader.readUnsignedByte();
      if(frameCount == 0) {
         this.frames = EMPTY_FRAMES;
      } else {
         this.frames = new Rect[frameCount];
      }

      for(int i = 0; i < frameCount; ++i) {
         int id = reader.readUnsignedByte();
         short x;
         short y;
         int width;
         int height;
         if(compact) {
            // Compact x and y are signed bytes while width and height are unsigned, so a compact
            // frame's position lies in -128..127 and its size in 0..255.
            x = reader.readByte();
            y = reader.readByte();
            width = reader.readUnsignedByte();
            height = reader.readUnsignedByte();
         } else {
            x = reader.readShort();
            y = reader.readShort();
            width = reader.readShort();
            height = reader.readShort();
         }

         this.frames[i] = new Rect(x, y, width, height, id);
      }

      short commandCount;
      if((commandCount = reader.readShort()) == 0) {
         this.frameCommands = EMPTY_COMMANDS;
      } else {
         this.frameCommands = new int[commandCount][];
      }

      // type 1 is a picture, 9 an animated sprite, the others are shapes
      for(int i = 0; i < commandCount; ++i) {
         int[] command = null;
         int type;
         // A picture command becomes [1, x, y, picture slot, transform].
         if((type = reader.readUnsignedByte()) == 1) {
            command = new int[5];
            if(compact) {
               command[1] = reader.readByte();
               command[2] = reader.readByte();
            } else {
               command[1] = reader.readShort();
               command[2] = reader.readShort();
            }

            // The high nibble holds the scale minus one and the low nibble the transform, so 0x21
            // gives scale 3 and transform 1.
            int scaleFlags = reader.readUnsignedByte();
            int scale = (scaleFlags >> 4) + 1;
            // Java evaluates arguments left to right, so the int key is read before the mode byte.
            ImageLoader.queueSlot(reader.readInt(), reader.readUnsignedByte(), scaleFlags & 15, scale, loadNow, drawResult);
            command[3] = drawResult[0];
            command[4] = drawResult[1];
         } else if(type == 9) {
            // A sprite command becomes [9, x, y, 0, instance slot]. The byte after the coordinates
            // is read and discarded.
            command = new int[5];
            if(compact) {
               command[1] = reader.readByte();
               command[2] = reader.readByte();
            } else {
               command[1] = reader.readShort();
               command[2] = reader.readShort();
            }

            reader.readUnsignedByte();
            command[4] = ImageLoader.addInstance(reader.readInt(), loadNow);
         } else {
            // Every shape keeps its color in element 1. Types 6 and 8 are polygons laid out as
            // [type, color, point count, values...], with two values per point, or six for type 8,
            // so a three-point type 6 needs 9 ints. Every other shape type gets a fixed 6-int
            // array.
            int color = reader.readInt();
            boolean polygon = false;
            int stride = 2;
            if(type != 8 && type != 6) {
               command = new int[6];
            } else {
               if(type == 8) {
                  stride = 6;
               }

               polygon = true;
            }

            if(compact) {
               if(polygon) {
                  int points = reader.readUnsignedByte();
                  command = new int[3 + points * stride];
                  command[2] = points;
                  int valueCount = points * stride;

                  for(int j = 0; j < valueCount; ++j) {
                     command[j + 3] = reader.readByte();
                  }
               } else {
                  command[2] = reader.readByte();
                  command[3] = reader.readByte();
                  // Only type 4 keeps all four compact values signed; for other types the last two
                  // are unsigned bytes.
                  if(type == 4) {
                     command[4] = reader.readByte();
                     command[5] = reader.readByte();
                  } else {
                     command[4] = reader.readUnsignedByte();
                     command[5] = reader.readUnsignedByte();
                  }
               }
            } else {
               int valueCount = 4;
               int start = 2;
               if(polygon) {
                  int points = reader.readUnsignedByte();
                  command = new int[3 + points * stride];
                  command[2] = points;
                  start = 3;
                  valueCount = points * stride;
               }

               // In the full layout every value is a short. Values start at element 2 for fixed
               // shapes and at element 3, after the point count, for polygons.
               for(int j = 0; j < valueCount; ++j) {
                  command[start + j] = reader.readShort();
               }
            }

            command[1] = color;
         }

         command[0] = type;
         this.frameCommands[i] = command;
      }

   }

   /**
    * Runs the commands in stored order with the canvas translated by (x, y). time is handed to
    * each sprite instance that passes the clip test.
    */
   public final void draw(int x, int y, int time) {
      Canvas2D canvas;
      int translateX = (canvas = Device.getCanvas()).getTranslateX();
      int translateY = canvas.getTranslateY();
      canvas.translate(x, y);
      int count = this.frameCommands.length;

      for(int i = 0; i < count; ++i) {
         int[] command;
         int type;
         if((type = (command = this.frameCommands[i])[0]) == 1) {
            int pictureX = command[1];
            int pictureY = command[2];
            Labels picture = ImageLoader.getPictureAt(command[3]);
            int flags = command[4];
            int transform = 0;
            if((flags & 1) != 0) {
               transform = 1;
            }

            if((flags & 2) != 0) {
               transform |= 2;
            }

            canvas.drawImage(picture, pictureX, pictureY, transform, 20);
         } else if(type == 9) {
            // Sprite positions add x and y directly. The sprite is drawn only when its box,
            // starting at spriteX minus its offset, overlaps the clip. For example, with a clip
            // from 0 to 240, offset 10 and width 20, a spriteX of 250 starts at 240 and is
            // skipped.
            int spriteX = command[1] + x;
            int spriteY = command[2] + y;
            Sprite instance;
            SpriteData data = (instance = ImageLoader.getInstance(command[4])).getSpriteData();
            if(spriteX - data.getOffsetX() + data.getWidth() > canvas.getClipX() && spriteY - data.getOffsetY() + data.getHeight() > canvas.getClipY() && spriteX - data.getOffsetX() < canvas.getClipX() + canvas.getClipWidth() && spriteY - data.getOffsetY() < canvas.getClipY() + canvas.getClipHeight()) {
               instance.setFrameTime(time);
               instance.draw(spriteX, spriteY);
            }
         } else {
            canvas.setColor(command[1]);
            if(type == 4) {
               canvas.fillRect(command[2], command[3], command[4], command[5]);
            } else if(type == 2) {
               canvas.drawLine(command[2], command[3], command[4], command[5]);
            } else if(type == 5) {
               canvas.drawRect(command[2], command[3], command[4], command[5]);
            } else if(type == 6) {
               // Polygon values start at element 3 and element 2 holds their count. Type 8, and
               // any type not matched above, falls through to drawPolygon.
               canvas.fillPolygon(command, 3, command[2]);
            } else {
               canvas.drawPolygon(command, 3, command[2]);
            }
         }
      }

      // The translation read before the loop is passed back to translate once every command has
      // run.
      canvas.translate(translateX, translateY);
   }

   /**
    * Scans from the last frame down, so with duplicate ids the later frame wins. Returns null when
    * no frame carries the id.
    */
   public final Rect getFrame(int id) {
      int index = this.frames.length;

      do {
         if(--index < 0) {
            return null;
         }
      } while(this.frames[index].id != id);

      return this.frames[index];
   }

   public final int[][] getCommands() {
      return this.frameCommands;
   }

   /**
    * Sized from the sprite's image width and height on the first call, then reused until
    * clearCache drops it.
    */
   public final Labels getImage() {
      if(this.cachedImage == null) {
         this.cachedImage = new Labels(this.sprite.getImageWidth(), this.sprite.getImageHeight());
      }

      return this.cachedImage;
   }

   /**
    * Scans from the end for any command of type 9; an empty command list gives false.
    */
   public final boolean hasSpriteCommand() {
      int[][] commands;
      int index = (commands = this.frameCommands).length;

      do {
         if(--index < 0) {
            return false;
         }
      } while(commands[index][0] != 9);

      return true;
   }

   public final void clearCache() {
      if(this.cachedImage != null) {
         this.cachedImage = null;
      }

   }
}
