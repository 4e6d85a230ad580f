/*
 * Builds a ten-byte lock token from a type code, a device digit derived from the Bluetooth MAC,
 * three auth key characters and random digits, then scrambles it and turns it into a string.
 * bCreateTokens assembles the seed through stSeed.getSeed, reorders its first eight bytes with
 * vSetGroup according to a random group digit, and rotates its first nine bytes right with
 * vRightShift by a random shuffle digit. EncryptToken then passes every byte at or above 0x30
 * through the Fn1 and Fn2 tables, both rotated left with vShuffleFnCoffe by the last digit of
 * today's day of month, and returns the bytes as an ASCII string. The token array from
 * bCreateTokens is handed to EncryptToken, which overwrites it in place.
 */
package com.cyritro.haascloudfingerprintlock.token;

import android.util.Log;

import com.cyritro.haascloudfingerprintlock.base.BaseApplication;
import com.cyritro.haascloudfingerprintlock.utils.TimeUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * An instance keeps only the MAC, type and key given to its constructor; each bCreateTokens call
 * draws fresh random digits, so two calls give different tokens.
 */
public class Token {
// 0:单次，1：三次 2：5次 3：10次 4：20次 5：10分钟 6:30分钟 7:60分钟 8:90分钟 9:120分钟
    public class TimeType{
        /**
         * Type codes are digit characters counted up from 0x30, because bCreateTokens subtracts
         * 0x30 from mType to use it as a number in the check digit; index n in the comment above
         * corresponds to 0x30+n.
         */
        public static final int TIMES_ONCE_TYPE=0x30;
        public static final int TIMES_TRIPLE_TYPE=0x31;
        public static final int TIMES_FIFTH_TYPE=0x32;
        public static final int TIMES_TENTH_TYPE=0x33;
        public static final int PERIOD_10MIN_TYPE=0x35;
        public static final int PERIOD_30MIN_TYPE=0x36;
        public static final int PERIOD_1HOUR_TYPE=0x37;
        public static final int PERIOD_90MIN_TYPE=0x38;
        public static final int PERIOD_2HOUR_TYPE=0x39;
        public static final int TIMES_TWEETENTH_TYPE=0x34;
        public static final int INVALID_TYPE=0xFF;
    }

    public class Pos{
        public static final int POS_NOR=0;
        public static final int POS_INSERT=1;
        public static final int POS_SHUFF=2;
    }

    /*
    组合转换规则
     */
    public class Group{
        /**
         * vSetGroup compares these values after subtracting 0x30 from the group digit. The letters
         * name seed segments: A is byte 0, B byte 1, C bytes 2-4 and D bytes 5-7, and each name
         * gives the new order, so GROUP_CBAD puts bytes 2-4 first, then 1, then 0, then 5-7.
         */
        public static final int GROUP_ABCD=0x0;
        public static final int GROUP_BACD=0x1;
        public static final int GROUP_CBAD=0x2;
        public static final int GROUP_DBCA=0x3;
        public static final int GROUP_ACBD=0x4;
        public static final int GROUP_ADCB=0x5;
        public static final int GROUP_ABDC=0x6;
        public static final int GROUP_DCBA=0x7;
        public static final int GROUP_CDBA=0x8;
        public static final int GROUP_BDCA=0x9;
        public static final int GROUP_INVALID=0xa;
    }

/**
 * getSeed fixes the seed layout: index 0 type, 1 device digit, 2-4 key, 5-7 random digits, 8 group
 * digit, 9 shuffle digit. vSetGroup's segments and the nine-byte rotation rely on these positions,
 * and each call builds a new array, so later reordering leaves the fields untouched.
 */
public class stSeed{
    byte ucType;
    byte ucDevice;
    byte pucKey[]=new byte[3];
    byte  pucRnd[] = new byte[3];
    byte ucGroupMethod;
    byte ucShuffleBytes;

    public byte[] getSeed(){
        byte[] seedByte={
                ucType,ucDevice,pucKey[0],pucKey[1],pucKey[2],pucRnd[0],pucRnd[1],pucRnd[2],ucGroupMethod,ucShuffleBytes
        };
        return seedByte;
    }

}




    /**
     * EncryptToken subtracts 0x30 from each rotated Fn1 entry to index the ten-entry Fn2, so every
     * Fn1 entry must lie between 0x30 and 0x39.
     */
    private static final byte[] Fn1={0x32,0x35,0x33,0x37,0x31,0x39,0x30,0x34,0x36,0x38};
    private static final byte[] Fn2={0x33,0x38,0x37,0x32,0x35,0x39,0x31,0x36,0x30,0x34};

    private static final int BITS_IN_BYTE =8;
    /**
     * Index into the "yyyy-MM-dd HH:mm:ss" text from TimeUtils.getStringCurrentTime; position 9 is
     * the second day digit, so day 17 gives 7 and day 30 gives 0.
     */
    private static final int DATE_DAY =9;
    private static final boolean DEBUG_TOKEN =false;
    /**
     * SecureRandom.nextInt(9) yields 0 to 8, so the random, group and shuffle digits all fall
     * between 0x30 and 0x38.
     */
    private static final int RAND_MAX_LOCAL =9;
    private  byte[] pShuffleBuff={1,2,3,4,5,6,7,8,9,0};
    private   int[] pBtMac;

    private   byte[] pAuthKey=new byte[3];
    private   byte mType;



    /**
     * authstr needs at least three characters or charAt throws, and pBtMac is stored as passed and
     * needs at least six entries for bCreateTokens.
     */
    public Token( int[] pBtMac,byte mType,String authstr) {
        this.pBtMac = pBtMac;
        this.mType = mType;
        // Integer.valueOf receives the char widened to int, so the key holds character codes: '5'
        // is stored as 0x35, not 5.
        int a4=Integer.valueOf(authstr.charAt(0));
        int a5=Integer.valueOf(authstr.charAt(1));
        int a6=Integer.valueOf(authstr.charAt(2));
        pAuthKey[0]=(byte)a4;
        pAuthKey[1]=(byte)a5;
        pAuthKey[2]=(byte)a6;

    }


    public void vSwap(byte[] pstSeed, int a, int b){
        byte t = pstSeed[a]; pstSeed[a] = pstSeed[b]; pstSeed[b] = t;
    }


    /**
     * Returns a rotated copy and leaves the input unchanged; with offset 3 the result is
     * points[3..9] followed by points[0..2], i.e. result[i] = points[(i+3)%10]. The shift passed
     * is offset*8, so no bit-level step takes place.
     */
    public byte[] vShuffleFnCoffe(byte[] points, int offset)
    {
        byte[] pucTemp=points.clone();
        /* Leftshift data with int unit bytes */
        vLeftShift(pucTemp,10,offset*BITS_IN_BYTE);

        return pucTemp;


    }


    /* Move buffer elements right, total bytes is nLen, shift bits is nMove */
    public void    vRightShift( byte[] a, int nlen, int nMove)
    {
        // Rotates a[0..nlen-1] in place; entries at nlen and beyond are untouched. Whole bytes
        // move first by (nMove/8) modulo nlen, then the remaining nMove%8 bits are carried through
        // nRes. bCreateTokens passes a multiple of 8, so nMoveBits is 0, nMask 1, nRes 0, and the
        // bit loop leaves every byte as it is.
        int i, nMoveBytes, nMoveBits, nMask, nRes;
        int j=0;
        byte temp;

        byte[] tp=a.clone();

        // Example from bCreateTokens: shuffle digit 0x32 is 50, nMove is 400, and (400/8)%9 = 5,
        // so the last five of the nine bytes move to the front.
        nMoveBytes = (nMove/BITS_IN_BYTE)%nlen;
        nMoveBits = nMove%BITS_IN_BYTE;


        /* For big-end mode */
        /* Copy the last nMoveBytes byte to the head of the array */
        for(i = nlen-nMoveBytes; i < nlen; i++){
            a[j++]=tp[i];
        }

        /* Followed by the first buffer szie - nMoveBytes */
        for(i = 0; i < nlen-nMoveBytes; i++)
            a[j++]=tp[i];


        /* Here to deal with bit move */
        /* Mask value for remain bits */
        nMask=(int)Math.pow(2,nMoveBits);

        /* the last element's nMoveBits is the first rest */
        nRes = a[(nlen-1)]%nMask ;

        for(i = 0; i < nlen; i++){
            temp=a[i];
            /* Shift and plus last reset */
            a[i]=(byte)(a[i]>>nMoveBits);
            a[i]|=(nRes<<(BITS_IN_BYTE-nMoveBits));

            /* Record new nRes */
            nRes = temp % nMask ;
        }
    }

    /* Move buffer elements left, total bytes is nLen, shift bits is nMove */
    public void    vLeftShift( byte[] a, int nlen, int nMove)
    {
        // Mirror of vRightShift, rotating left. With nMoveBits 0, nMask is 256 and any byte value
        // from -128 to 127 divided by 256 is 0, so nRes stays 0 and only the byte rotation has an
        // effect.
        int i, nMoveBytes, nMoveBits, nMask, nRes;
        int j=0;
        byte temp;

        byte[] tp=a.clone();


        nMoveBytes = (nMove/BITS_IN_BYTE)%nlen;
        nMoveBits = nMove%BITS_IN_BYTE;


        /* For big-end mode */
        /* Move array items followed by nMoveBytes byte to head */
        for(i = nMoveBytes; i < nlen; i++){
            a[j++]=tp[i];
        }

        /* Copy item of first buffer szie - nMoveBytes to head */
        for(i = 0; i < nMoveBytes; i++)
            a[j++]=tp[i];


        /* Here to deal with bit move */
        /* Mask value for remain bits */
        nMask=(int)Math.pow(2,(BITS_IN_BYTE-nMoveBits));

        /* the first element's rest */
        nRes = a[0]/nMask ;

        for(i = nlen-1; i >= 0; i--){

            /* Shift and plus last reset */
            temp=a[i];
            a[i]=(byte)(a[i]<<nMoveBits);
            a[i]|=nRes;

            /* Record new nRes */
            nRes = temp/nMask;
        }
    }

    /* transfer seed with group method */
    public void    vSetGroup( byte[] pstSeed,  int nlen, int nGroup)
    {
        // Targets read from this copy, so each assignment sees the original layout. Only indices
        // 0-7 move, leaving 8 and 9 as they were. nGroup is a digit character, hence the 0x30
        // subtraction; GROUP_ABCD and values outside the cases leave the seed unchanged.
        byte[]	pucTemp=pstSeed.clone();
        switch(nGroup-0x30){
            // A and B are single bytes, so this order is a plain swap.
            case Group.GROUP_BACD:
                vSwap(pstSeed, 0, 1);
                break;

            case Group.GROUP_CBAD:
                pstSeed[0] = pucTemp[2];
                pstSeed[1] = pucTemp[3];
                pstSeed[2] = pucTemp[4];
                pstSeed[3] = pucTemp[1];
                pstSeed[4] = pucTemp[0];
                pstSeed[5] = pucTemp[5];
                pstSeed[6] = pucTemp[6];
                pstSeed[7] = pucTemp[7];
                break;

            case Group.GROUP_DBCA:
                pstSeed[0] = pucTemp[5];
                pstSeed[1] = pucTemp[6];
                pstSeed[2] = pucTemp[7];
                pstSeed[3] = pucTemp[1];
                pstSeed[4] = pucTemp[2];
                pstSeed[5] = pucTemp[3];
                pstSeed[6] = pucTemp[4];
                pstSeed[7] = pucTemp[0];
                break;

            case Group.GROUP_ACBD:
                pstSeed[0] = pucTemp[0];
                pstSeed[1] = pucTemp[2];
                pstSeed[2] = pucTemp[3];
                pstSeed[3] = pucTemp[4];
                pstSeed[4] = pucTemp[1];
                pstSeed[5] = pucTemp[5];
                pstSeed[6] = pucTemp[6];
                pstSeed[7] = pucTemp[7];
                break;

            case Group.GROUP_ADCB:
                pstSeed[0] = pucTemp[0];
                pstSeed[1] = pucTemp[5];
                pstSeed[2] = pucTemp[6];
                pstSeed[3] = pucTemp[7];
                pstSeed[4] = pucTemp[2];
                pstSeed[5] = pucTemp[3];
                pstSeed[6] = pucTemp[4];
                pstSeed[7] = pucTemp[1];
                break;

            case Group.GROUP_ABDC:
                pstSeed[0] = pucTemp[0];
                pstSeed[1] = pucTemp[1];
                pstSeed[2] = pucTemp[5];
                pstSeed[3] = pucTemp[6];
                pstSeed[4] = pucTemp[7];
                pstSeed[5] = pucTemp[2];
                pstSeed[6] = pucTemp[3];
                pstSeed[7] = pucTemp[4];
                break;

            case Group.GROUP_DCBA:
                pstSeed[0] = pucTemp[5];
                pstSeed[1] = pucTemp[6];
                pstSeed[2] = pucTemp[7];
                pstSeed[3] = pucTemp[2];
                pstSeed[4] = pucTemp[3];
                pstSeed[5] = pucTemp[4];
                pstSeed[6] = pucTemp[1];
                pstSeed[7] = pucTemp[0];
                break;

            case Group.GROUP_CDBA:
                pstSeed[0] = pucTemp[2];
                pstSeed[1] = pucTemp[3];
                pstSeed[2] = pucTemp[4];
                pstSeed[3] = pucTemp[5];
                pstSeed[4] = pucTemp[6];
                pstSeed[5] = pucTemp[7];
                pstSeed[6] = pucTemp[1];
                pstSeed[7] = pucTemp[0];
                break;

            case Group.GROUP_BDCA:
                pstSeed[0] = pucTemp[1];
                pstSeed[1] = pucTemp[5];
                pstSeed[2] = pucTemp[6];
                pstSeed[3] = pucTemp[7];
                pstSeed[4] = pucTemp[2];
                pstSeed[5] = pucTemp[3];
                pstSeed[6] = pucTemp[4];
                pstSeed[7] = pucTemp[0];
                break;

            case Group.GROUP_ABCD:

            default:
                break;
        }
    }


    public  byte[] bCreateTokens()
    {
        int i;

        stSeed stSeedEntity=new stSeed();
        //种子
        stSeedEntity.ucType=mType;
        // The device digit is the MAC sum modulo 10 as a character: 1A:3F:FF:35:C3:CD sums to 797,
        // giving 7 and byte 0x37.
        int tempsum=pBtMac[0]+pBtMac[1]+pBtMac[2]+pBtMac[3]+pBtMac[4]+pBtMac[5];
        /* Token seed comes from type,device,key1,key2,key3,random1,rand2,rand3,groupm,groups */
        stSeedEntity.ucDevice=(byte)((tempsum%10)+0x30);
        BaseApplication.LogI("蓝牙mac和: "+stSeedEntity.ucDevice);
        // Assign key
        for( i = 0; i < 3; i++)
        {
            stSeedEntity.pucKey[i]=pAuthKey[i];;
        }

        //随机数位数控制。

        int pucRnd0=new SecureRandom().nextInt(RAND_MAX_LOCAL);
        int pucRnd1=new SecureRandom().nextInt(RAND_MAX_LOCAL);
        // The third random digit is a check digit over the type and the first two draws: type 0x35
        // with draws 4 and 8 gives (5+4+8)%10 = 7, stored as 0x37.
        int pucRnd2=(mType-0x30+pucRnd0+pucRnd1)%10;


        stSeedEntity.pucRnd[0]=(byte)(pucRnd0+0x30);
        stSeedEntity.pucRnd[1]=(byte)(pucRnd1+0x30);
        stSeedEntity.pucRnd[2]=(byte)(pucRnd2+0x30);

        //组合转换方式
        stSeedEntity.ucGroupMethod=(byte)(new SecureRandom().nextInt(RAND_MAX_LOCAL)+0x30);
        //偏移方式
        stSeedEntity.ucShuffleBytes=(byte)(new SecureRandom().nextInt(RAND_MAX_LOCAL)+0x30);

        // Reordering and rotation work on this array, not on stSeedEntity, so the group and
        // shuffle values passed below are still the drawn digits.
        byte[] pucSeed=stSeedEntity.getSeed();

        /* 5. Reorder seed data with group length */
        vSetGroup(pucSeed,8,(stSeedEntity.ucGroupMethod));
        /* 6. Shuffle seed data with shuffle offset */
        vRightShift(pucSeed,9,stSeedEntity.ucShuffleBytes*BITS_IN_BYTE);


        // Ten bytes; 0-8 are scrambled, while byte 9 is still the shuffle digit because the
        // rotation covers only nine bytes.
        return pucSeed;
    }


    /**
     * pucToken is both input and output: bytes are read from a copy and written back into the
     * caller's array.
     */
    public String EncryptToken(byte[] pucToken){


        byte[] pucTemp=pucToken.clone();

        // The single character at DATE_DAY parses to 0-9 and sets the rotation of both tables.
        Integer dayNum=Integer.valueOf(TimeUtils.getStringCurrentTime().substring(DATE_DAY,DATE_DAY+1));
        Log.d("Token",""+dayNum);

        /* 1. Shuffle */
        byte[] pFn1 = vShuffleFnCoffe(Fn1,dayNum);
        // Both tables rotate by the same d, so byte 0x30+k becomes Fn2[(Fn1[(k+d)%10]-0x30+d)%10];
        // with d 7 and byte 0x32 the first lookup reads Fn1[9].
        byte[] pFn2 = vShuffleFnCoffe(Fn2,dayNum);


        // Bytes below 0x30 stay as they are; a byte above 0x39 would index past the ten-entry
        // tables and throw ArrayIndexOutOfBoundsException.
        for(int i =0; i < pucTemp.length; i++){

            /* 4.Random number no need change */
            if(pucTemp[i] < 0x30) continue;
            /* Make index as position and get the value
             * in according array */
            int bridge = pucTemp[i]-0x30;
            bridge = pFn1[bridge];
            bridge = pFn2[(bridge-0x30)];
            pucToken[i] =(byte)bridge;
        }


        String str="";
        // If the charset lookup fails the stack trace is printed and an empty string is returned.
        try {
            str = new String(pucToken,"ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }



}
