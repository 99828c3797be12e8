/*
 * Scrambles and restores byte buffers in place with two passes. doCrypto swaps every byte through
 * a 256-entry substitution table, then XORs it with a 32-byte mask chosen by its position;
 * unCrypto undoes the two passes in the opposite order. Both methods overwrite the array they are
 * given and return that same array, so any caller holding the reference sees the change. Both are
 * static synchronized, so they share the class lock and never run at the same time as each other.
 * isCrypto is a separate test of length and leading bytes that reads neither table.
 */
package com.jalrator.rfidlib.comm;

public class ByteCrypto  {
    ////////////////////////////////////////////////////////////
    public static final boolean USE_TAG_CRYPTO = false;
    ////////////////////////////////////////////////////////////
    // XOR mask, applied cyclically after the substitution step
    private static final byte [] ArrayMask = new byte[]{ (byte)0x8b, (byte)0xb2, (byte)0xa9, (byte)0x9b, (byte)0x5d, (byte)0x59, (byte)0x95, (byte)0x4b,
            (byte)0xd4, (byte)0x48, (byte)0x4d, (byte)0x4a, (byte)0xa6, (byte)0x05, (byte)0x0b, (byte)0x0d,
            (byte)0x79, (byte)0x2c, (byte)0x6e, (byte)0x14, (byte)0x5e, (byte)0xa3, (byte)0x9e, (byte)0x3c,
            (byte)0x9e, (byte)0x11, (byte)0xb3, (byte)0x51, (byte)0xb9, (byte)0x90, (byte)0x56, (byte)0xe7,};
    ////////////////////////////////////////////////////////////
    // byte substitution table, indexed by the unsigned input byte
    private static final byte [] ArrayCrypto = new byte[]{
            ((byte)80 ), ((byte)127 ), ((byte)212 ), ((byte)48 ), ((byte)227 ), ((byte)255 ), ((byte)190 ), ((byte)136 ),// 
            ((byte)161 ), ((byte)99 ), ((byte)142 ), ((byte)103 ), ((byte)165 ), ((byte)33 ), ((byte)120 ), ((byte)191 ),// 
            ((byte)115 ), ((byte)156 ), ((byte)226 ), ((byte)62 ), ((byte)24 ), ((byte)123 ), ((byte)39 ), ((byte)106 ),// 
            ((byte)89 ), ((byte)100 ), ((byte)216 ),((byte) 10 ), ((byte)135 ), ((byte)195 ), ((byte)163 ), ((byte)67 ),// 
            ((byte)182 ), ((byte)16 ), ((byte)74 ), ((byte)237 ), ((byte)223 ), ((byte)186 ), ((byte)17 ), ((byte)158 ),// 
            ((byte)248 ), ((byte)81 ), ((byte)157 ), ((byte)247 ), ((byte)59 ), ((byte)164 ), ((byte)65 ), ((byte)30 ),// 
            ((byte)180 ), ((byte)23 ), ((byte)244 ), ((byte)94 ), ((byte)32 ), ((byte)12 ), ((byte)159 ), ((byte)201 ),// 
            ((byte)233 ), ((byte)44 ), ((byte)86 ), ((byte)72 ), ((byte)252 ), ((byte)47 ), ((byte)228 ), ((byte)35 ),// 
            ((byte)107 ), ((byte)171 ), ((byte)188 ), ((byte)234 ), ((byte)110 ), ((byte)176 ), ((byte)76 ), ((byte)241 ),// 
            ((byte)185 ), ((byte)254 ), ((byte)109 ), ((byte)150 ), ((byte)82 ), ((byte)0 ), ((byte)83 ), ((byte)60 ),// 
            ((byte)203 ), ((byte)20 ), ((byte)155 ), ((byte)187 ), ((byte)144 ), ((byte)139 ), ((byte)37 ), ((byte)202 ),// 
            ((byte)73 ), ((byte)84 ), ((byte)53 ), ((byte)104 ), ((byte)88 ), ((byte)122 ), ((byte)108 ), ((byte)204 ),// 
            ((byte)207 ), ((byte)9 ), ((byte)143 ), ((byte)251 ), ((byte)92 ), ((byte)64 ), ((byte)221 ), ((byte)4 ),// 
            ((byte)147 ), ((byte)8 ), ((byte)125 ), ((byte)194 ), ((byte)34 ), ((byte)172 ), ((byte)141 ), ((byte)249 ),// 
            ((byte)38 ), ((byte)138 ), ((byte)95 ), ((byte)189 ), ((byte)21 ), ((byte)114 ), ((byte)85 ), ((byte)145 ),// 
            ((byte)229 ), ((byte)19 ), ((byte)170 ), ((byte)56 ), ((byte)217 ), ((byte)87 ), ((byte)78 ), ((byte)231 ),// 
            ((byte)49 ), ((byte)28 ), ((byte)63 ), ((byte)70 ), ((byte)211 ), ((byte)184 ), ((byte)215 ), ((byte)239 ),// 
            ((byte)131 ), ((byte)42 ), ((byte)11 ), ((byte)126 ), ((byte)22 ), ((byte)208 ), ((byte)69 ), ((byte)137 ),// 
            ((byte)102 ), ((byte)238 ), ((byte)240 ), ((byte)119 ), ((byte)173 ), ((byte)183 ), ((byte)162 ), ((byte)214 ),// 
            ((byte)130 ), ((byte)79 ), ((byte)209 ), ((byte)75 ), ((byte)15 ), ((byte)246 ), ((byte)51 ), ((byte)174 ),// 
            ((byte)118 ), ((byte)206 ), ((byte)149 ), ((byte)6 ), ((byte)14 ), ((byte)57 ), ((byte)98 ), ((byte)3 ),// 
            ((byte)169 ), ((byte)179 ), ((byte)245 ), ((byte)250 ), ((byte)218 ), ((byte)97 ), ((byte)132 ), ((byte)58 ),// 
            ((byte)46 ), ((byte)2 ), ((byte)128 ), ((byte)41 ), ((byte)101 ), ((byte)200 ), ((byte)181 ), ((byte)1 ),// 
            ((byte)235 ), ((byte)224 ), ((byte)219 ), ((byte)140 ), ((byte)90 ), ((byte)154 ), ((byte)116 ), ((byte)167 ),// 
            ((byte)192 ), ((byte)134 ), ((byte)236 ), ((byte)205 ), ((byte)18 ), ((byte)52 ), ((byte)153 ), ((byte)43 ),// 
            ((byte)40 ), ((byte)168 ), ((byte)27 ), ((byte)242 ), ((byte)25 ), ((byte)121 ), ((byte)148 ), ((byte)213 ),// 
            ((byte)117 ), ((byte)133 ), ((byte)66 ), ((byte)243 ), ((byte)5 ), ((byte)55 ), ((byte)29 ), ((byte)93 ),// 
            ((byte)61 ), ((byte)196 ), ((byte)199 ), ((byte)26 ), ((byte)152 ), ((byte)113 ), ((byte)96 ), ((byte)111 ),// 
            ((byte)230 ), ((byte)177 ), ((byte)68 ), ((byte)197 ), ((byte)198 ), ((byte)50 ), ((byte)175 ), ((byte)54 ),// 
            ((byte)160 ), ((byte)31 ), ((byte)36 ), ((byte)151 ), ((byte)222 ), ((byte)91 ), ((byte)220 ), ((byte)13 ),// 
            ((byte)129 ), ((byte)232 ), ((byte)253 ), ((byte)7 ), ((byte)112 ), ((byte)105 ), ((byte)166 ), ((byte)225 ),// 
            ((byte)77 ), ((byte)45 ), ((byte)210 ), ((byte)124 ), ((byte)178 ), ((byte)71 ), ((byte)146 ), ((byte)193 ),};
    /**
     * Substitution first, then masking. A null array throws NullPointerException at data.length,
     * and an empty one comes back unchanged.
     */
    public static synchronized byte [] doCrypto(byte [] data) {
        //////////////////////////////////////////////////
        for(int i=0;i<data.length;i++)
            data[i] = ArrayCrypto[data[i] & 0xff];
        ///////////////////////////////////////////////////
        for(int i=0;i<data.length;i++){
            // The mask depends on the offset, so equal input bytes at different positions come out
            // different, and unCrypto must get the buffer from the same starting offset.
            data[i] = ((byte)( (data[i] ^ ArrayMask[ i % ArrayMask.length ]) & 0xff));
        }/////////////////////////////////// for
        //////////////////////////////////////////////////
        return data;
    }/////////////////////////////////////// doCrypto(byte [] data)
    /**
     * Reverses doCrypto. The XOR has to be undone first because doCrypto applied the substitution
     * before it.
     */
    public static synchronized byte [] unCrypto(byte [] data) {
        //////////////////////////////////////////////////
        for(int i=0;i<data.length;i++){
            // XOR with the same mask entry is its own inverse, so this gives back the substituted
            // value of byte i.
            data[i] = ((byte)( (data[i] ^ ArrayMask[ i % ArrayMask.length ]) & 0xff));
        }/////////////////////////////////// for
        //////////////////////////////////////////////////
        // reverse lookup in the substitution table
        for(int i=0;i<data.length;i++)
        {
            // Linear search for the index whose table entry equals the byte; that index is the
            // original value. This costs up to 256 compares per byte.
            for(int j=0;j<ArrayCrypto.length;j++)
            {
                // Both sides are masked to 0..255 so the signed and unsigned forms of a value
                // compare equal.
                if( (ArrayCrypto[j] & 0xff)== (data[i] & 0xff) )
                {
                    data[i] = ((byte)(j & 0xff));
                    // Stopping at the first match keeps the just-replaced byte from being compared
                    // again in this search. If no entry matches, the byte keeps its XOR-ed value.
                    break;
                }/////////////////////////////////////
            }/////////////////////////////////// for
        }////////////////////////////// for
        //////////////////////////////////////////////////
        return data;
    }/////////////////////////////////////// unCrypto(byte [] data)
    /**
     * True only for a buffer 8 or 10 bytes long whose first three bytes equal the fixed values
     * checked below. Any other length returns false without reading data[0].
     */
    public static boolean isCrypto(byte [] data){
        if( (data.length == 8) || (data.length == 10) )
        {
            if( (data[0] == 0x30 ) && ( data[1] == 0x39 ) && (data[2] == 0x2d) )
                return true;
        }/////////////////////////////////////////////////
        return false;
    }
}
