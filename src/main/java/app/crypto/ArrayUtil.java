/*
 * Scrambles a byte range in place; encrypt and decrypt must get the same key, offset and size to
 * round-trip. A null key is replaced by the class's default key.
 */
package app.crypto;

public class ArrayUtil 
{
    private static final byte[] DEFAULT_KEY = new byte[]{0, 0, 0, 0};
    
	static public void decrypt(byte key[], byte[] array, int offset, int size)
    {
        // XOR with the key, then with the previous ciphertext byte (CFB-style chaining)
        byte state = 0;
        int keyIndex = 0;
        int i = offset;
        int end = offset + size;
        byte keyData;
        if( key == null )
            key = DEFAULT_KEY;
        
        while( i < end )
        {
            if( keyIndex < key.length )
                keyData = key[keyIndex++];
            else
                keyData = state;
            
            // Saved before the XOR so state holds the ciphertext byte, the same byte encrypt reads
            // as array[i-1]. Example: a 4-byte key over 6 bytes uses key[0..3], then ciphertext
            // bytes 3 and 4.
            state = array[i];
            array[i] ^= keyData;
            i++;
        }
    } 
    
    static public void encrypt(byte key[], byte[] array, int offset, int size)
    {
        // XOR with the key, then with the previous ciphertext byte (CFB-style chaining)
        int keyIndex = 0;
        int i = offset;
        int end = offset + size;
        byte keyData;
        if( key == null )
            key = DEFAULT_KEY;

        while( i < end )
        {
            if( keyIndex < key.length )
                keyData = key[keyIndex++];
            else
                keyData = array[i-1];

            array[i] ^= keyData;
            i++;
        }
    }    
}
