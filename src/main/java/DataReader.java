/*
 * Reads big-endian values in order from a slice of a byte array, or collects big-endian writes in
 * a growing buffer. The factory that builds the object fixes the reading flag, and size and
 * toByteArray check that flag. When the data runs out, a read throws the same EOFException without
 * a throws clause; writes made in reading mode are dropped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

public final class DataReader {
   ByteArrayOutputStream buffer;
   DataInputStream input;
   DataOutputStream output;
   private byte[] data;
   private int length;
   private int offset;
   boolean reading;

   private DataReader() {
   }

   /**
    * The slice starts at offset and ends after length bytes. The array itself is kept rather than
    * copied, so toByteArray can hand it back.
    */
   public static DataReader wrap(byte[] data, int offset, int length) {
      DataReader reader = new DataReader();
      ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, length);
      reader.input = new DataInputStream(stream);
      reader.data = data;
      reader.length = length;
      reader.offset = offset;
      reader.reading = true;
      return reader;
   }

   public static DataReader createWriter() {
      DataReader writer;
      (writer = new DataReader()).buffer = new ByteArrayOutputStream();
      writer.output = new DataOutputStream(writer.buffer);
      writer.reading = false;
      return writer;
   }

   public final int size() {
      // In reading mode this is the full slice length, however many bytes have already been read.
      return this.reading?this.length:this.buffer.size();
   }

   public final boolean readBoolean() {
      try {
         return this.input.readBoolean();
      } catch (EOFException e) {
         // The EOFException leaves without a throws clause, yet a catch of IOException around the
         // call still receives it at run time. Any other IOException yields the default value
         // instead.
         throw rethrowUnchecked(e);
      } catch (IOException e) {
         return false;
      }
   }

   public final byte readByte() {
      try {
         return this.input.readByte();
      } catch (EOFException e) {
         throw rethrowUnchecked(e);
      } catch (IOException e) {
         return 0;
      }
   }

   public final int readUnsignedByte() {
      try {
         return this.input.readUnsignedByte();
      } catch (EOFException e) {
         throw rethrowUnchecked(e);
      } catch (IOException e) {
         return 0;
      }
   }

   public final short readShort() {
      try {
         return this.input.readShort();
      } catch (EOFException e) {
         throw rethrowUnchecked(e);
      } catch (IOException e) {
         return 0;
      }
   }

   public final int readInt() {
      try {
         return this.input.readInt();
      } catch (EOFException e) {
         throw rethrowUnchecked(e);
      } catch (IOException e) {
         return 0;
      }
   }

   public final void writeBoolean(boolean value) {
      // In reading mode the value is dropped, and a failed write is ignored.
      if(!this.reading) {
         try {
            this.output.writeBoolean(value);
         } catch (IOException e) {
         }
      }

   }

   public final void writeInt(int value) {
      if(!this.reading) {
         try {
            this.output.writeInt(value);
         } catch (IOException e) {
         }
      }

   }

   public final byte[] toByteArray() {
      if(this.reading) {
         // A slice that spans the whole array returns that same array, so a caller's changes reach
         // this reader's data. Any other slice, for example offset 2 and length 3, yields a new
         // 3-byte copy.
         if(this.offset == 0 && this.length == this.data.length) {
            return this.data;
         } else {
            byte[] copy = new byte[this.length];
            System.arraycopy(this.data, this.offset, copy, 0, this.length);
            return copy;
         }
      } else {
         return this.buffer.toByteArray();
      }
   }

   // throws a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // At each call site T is inferred as RuntimeException, so the compiler asks for no
      // declaration. The method never returns normally; callers put throw before it only to end
      // their own branch.
      throw (T)thrown;
   }
}
