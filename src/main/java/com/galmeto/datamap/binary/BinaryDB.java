/*
 * Converts one value to a byte array that starts with a one-byte type tag, and converts such an
 * array back. prepareObject picks the tag from the value's runtime class and appends the payload;
 * retrieveObject switches on that first byte to rebuild the value. Numbers, chars and Dates use
 * ByteBuffer's default big-endian layout, text and Nashorn script objects are stored as UTF-8
 * (script objects as JSON), and other Serializable values use Java object serialization. An empty
 * array marks a value that could not be encoded and decodes back to null, so both methods must
 * keep the same tag numbers.
 */
package com.galmeto.datamap.binary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Date;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;
import org.openjdk.nashorn.internal.objects.NativeJSON;
import org.openjdk.nashorn.internal.runtime.Context;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

public class BinaryDB {

    public BinaryDB() {
    }

    /**
     * baseObj must be non-null, since getClass is called on it. Example: Integer 258 gives five
     * bytes [4, 0, 0, 1, 2], the tag followed by the big-endian int.
     */
    public static byte[] prepareObject(Object baseObj) {
        ByteBuffer objBytes;
        if (baseObj instanceof ScriptObjectMirror) {
            // Unwrapping lets a mirrored script object reach the ScriptObject branch below instead
            // of being treated as an ordinary object.
            baseObj = ScriptUtils.unwrap(baseObj);
        }
        // These checks compare exact classes, so a Date subclass does not get tag 8 and falls
        // through to the Serializable branch.
        if (baseObj.getClass() == Byte.class) {
            objBytes = ByteBuffer.allocate(2);
            objBytes.put((byte) 0);
            objBytes.put((byte) baseObj);
        } else if (baseObj.getClass() == Boolean.class) {
            objBytes = ByteBuffer.allocate(2);
            objBytes.put((byte) 1);
            if ((Boolean) baseObj) {
                objBytes.put((byte) 1);
            } else {
                objBytes.put((byte) 0);
            }
        } else if (baseObj.getClass() == Character.class) {
            objBytes = ByteBuffer.allocate(3);
            objBytes.put((byte) 2);
            objBytes.putChar((char) baseObj);

        } else if (baseObj.getClass() == Short.class) {
            objBytes = ByteBuffer.allocate(3);
            objBytes.put((byte) 3);
            objBytes.putShort((short) baseObj);

        } else if (baseObj.getClass() == Integer.class) {
            objBytes = ByteBuffer.allocate(5);
            objBytes.put((byte) 4);
            objBytes.putInt((int) baseObj);

        } else if (baseObj.getClass() == Long.class) {
            objBytes = ByteBuffer.allocate(9);
            objBytes.put((byte) 5);
            objBytes.putLong((long) baseObj);

        } else if (baseObj.getClass() == Float.class) {
            objBytes = ByteBuffer.allocate(5);
            objBytes.put((byte) 6);
            objBytes.putFloat((float) baseObj);

        } else if (baseObj.getClass() == Double.class) {
            objBytes = ByteBuffer.allocate(9);
            objBytes.put((byte) 7);
            objBytes.putDouble((double) baseObj);
        } else if (baseObj.getClass() == Date.class) {
            objBytes = ByteBuffer.allocate(9);
            objBytes.put((byte) 8);
            // Only the epoch milliseconds are kept, so decoding always yields a plain Date.
            objBytes.putLong(((Date) baseObj).getTime());
        } else if (baseObj instanceof CharSequence) {
             byte[] b = baseObj.toString().getBytes(Charset.forName("UTF-8"));
            objBytes = ByteBuffer.allocate(1 + b.length);
            objBytes.put((byte) 9);
            objBytes.put(b);
        } else if (baseObj instanceof ScriptObject) {
             // NativeJSON needs a current Nashorn global; without one the object cannot be encoded
             // and an empty array is returned.
             if(Context.getGlobal() != null) {
                 Object obj = NativeJSON.stringify(null, (ScriptObject)baseObj, null, null);
                 // stringify can return a non-String, such as undefined for values JSON cannot
                 // represent, and those encode as empty.
                 if(obj instanceof String){
                     byte[] b = ((String) obj).getBytes(Charset.forName("UTF-8"));
                     objBytes = ByteBuffer.allocate(1 + b.length);
                     objBytes.put((byte) 10);
                     objBytes.put(b);
                 }else{
                     objBytes = ByteBuffer.allocate(0);
                 }
             }else {
                objBytes = ByteBuffer.allocate(0);
            }
        }  else if (baseObj instanceof Serializable) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
                    out.writeObject(baseObj);
                    out.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A serialization failure yields the same empty array as an unsupported type.
                return new byte[0];
            }
            byte[] b = bos.toByteArray();
            objBytes = ByteBuffer.allocate(1 + b.length);
            objBytes.put((byte) 16);
            objBytes.put(b);
        } else {
            objBytes = ByteBuffer.allocate(0);
        }
        // Every buffer is allocated to its exact size, so the backing array holds no unused
        // trailing bytes.
        return objBytes.array();
    }

    public static Object retrieveObject(byte[] data) {
        // An empty array, produced for unsupported or failed values, decodes to null.
        if(data.length==0)return null;
        if (data[0] == 0) {
            return new Byte(data[1]);
        } else if (data[0] == 1) {
            return new Boolean(data[1] == 1);
        } else if (data[0] == 2) {
            // Wrapping with offset 1 sets the position past the tag, so the get call reads the
            // payload bytes that follow it.
            ByteBuffer bb = ByteBuffer.wrap(data, 1, data.length - 1);
            return new Character(bb.getChar());
        } else if (data[0] == 3) {
            ByteBuffer bb = ByteBuffer.wrap(data, 1, data.length - 1);
            return new Short(bb.getShort());
        } else if (data[0] == 4) {
            ByteBuffer bb = ByteBuffer.wrap(data, 1, data.length - 1);
            return new Integer(bb.getInt());
        } else if (data[0] == 5) {
            ByteBuffer bb = ByteBuffer.wrap(data, 1, data.length - 1);
            return new Long(bb.getLong());
        } else if (data[0] == 6) {
            ByteBuffer bb = ByteBuffer.wrap(data, 1, data.length - 1);
            return new Float(bb.getFloat());
        } else if (data[0] == 7) {
            ByteBuffer bb = ByteBuffer.wrap(data, 1, data.length - 1);
            return new Double(bb.getDouble());
        } else if (data[0] == 8) {
            ByteBuffer bb = ByteBuffer.wrap(data, 1, data.length - 1);
            return new Date(bb.getLong());
        } else if (data[0] == 9) {
            return new String(data, 1, data.length - 1, Charset.forName("UTF-8"));
        } else if (data[0] == 10) {
            if(Context.getGlobal() != null) {
                String s = new String(data, 1, data.length - 1, Charset.forName("UTF-8"));
                // The JSON text is parsed with no reviver, giving a Nashorn object rather than the
                // original mirror.
                return NativeJSON.parse(null, s, null);
            }else{
                return null;
            }

        } else {
            // Every tag outside 0 to 10, including 16, is read as a serialized Java object; any
            // failure prints the trace and returns null.
            try (ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(data, 1, data.length - 1))) {
                return ois.readObject();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }
}
