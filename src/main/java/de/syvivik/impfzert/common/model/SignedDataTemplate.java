/*
 * Captures selected parts of a CMS SignedData structure as DER byte arrays so they can be
 * serialized and rebuilt later. parseSignedData walks a fixed path through the ASN.1 tree and
 * passes the picked nodes to the constructor, which encodes each one. The getters re-parse those
 * bytes into ASN.1 objects. toBase64 and fromBase64 carry a whole template as Base64 text using
 * Java object serialization, and reading back accepts only this class and byte arrays.
 */
package de.syvivik.impfzert.common.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Base64;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.util.ASN1Dump;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.jetbrains.annotations.NotNull;

/**
 * Every field holds the getEncoded() output of a constructor argument rather than a live ASN.1
 * object, so the serialized form contains only byte arrays.
 */
public class SignedDataTemplate implements Serializable {
    private final byte[] obj11;
    private final byte[] obj12;
    private final byte[] obj14011;
    private final byte[] obj1402;
    private final byte[] obj14030;
    private final byte[] obj14032;
    private final byte[] obj14033;
    private final byte[] obj14034;
    private final byte[] obj14035;
    private final byte[] obj14036;
    private final byte[] obj1404;

    public SignedDataTemplate(@NotNull DERSet obj11, @NotNull ASN1Sequence obj12,
                              @NotNull ASN1Integer obj14011, @NotNull DERSequence obj1402,
                              @NotNull DERSequence obj14030, @NotNull DERSequence obj14032,
                              @NotNull DERSequence obj14033, @NotNull DERSequence obj14034,
                              @NotNull DERSequence obj14035, @NotNull DERSequence obj14036, @NotNull DERSequence obj1404) throws IOException {
        this.obj11 = obj11.getEncoded();
        this.obj12 = obj12.getEncoded();
        this.obj14011 = obj14011.getEncoded();
        this.obj1402 = obj1402.getEncoded();
        this.obj14030 = obj14030.getEncoded();
        this.obj14032 = obj14032.getEncoded();
        this.obj14033 = obj14033.getEncoded();
        this.obj14034 = obj14034.getEncoded();
        this.obj14035 = obj14035.getEncoded();
        this.obj14036 = obj14036.getEncoded();
        this.obj1404 = obj1404.getEncoded();
    }

    /**
     * Expects an outer sequence whose element 1 is a BER-tagged object wrapping the SignedData
     * sequence. From SignedData it keeps element 1, a set, and element 2. It then takes the first
     * entry of the set at element 4 and keeps that entry's elements 2 and 4, the integer at index
     * 1 of its element 1, and entries 0 and 2 to 6 of the sequence inside its tagged element 3.
     * Input that does not match these positions and types fails with a runtime cast or index
     * exception rather than an IOException.
     */
    @NotNull
    public static SignedDataTemplate parseSignedData(@NotNull CMSSignedData signedData) throws IOException {
        //Use bouncy castle to work with the encoded data
        CMSTypedData cmsBytes = new CMSProcessableByteArray(signedData.getEncoded());
        byte[] bytes = (byte[]) cmsBytes.getContent();

        //get signedData
        ASN1Sequence asn1 = (ASN1Sequence) ASN1Sequence.fromByteArray(bytes);
        System.out.println(ASN1Dump.dumpAsString(asn1));

        // Each extraction re-walks the same path from asn1, so a change to the path has to be
        // repeated on every one of these lines.
        DERSet obj11 = (DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(1);
        ASN1Sequence obj12 = (ASN1Sequence) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(2);
        ASN1Integer obj14011 = (ASN1Integer) ((DERSequence) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(1)).getObjectAt(1);
        DERSequence obj1402 = (DERSequence) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(2);
        // Element 3 of the signer entry is a DER-tagged object whose inner sequence is read by
        // index; its element 1 is never kept.
        DERSequence obj14030 = (DERSequence) ((ASN1Sequence) ((DERTaggedObject) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(3)).getObject()).getObjectAt(0);
        DERSequence obj14032 = (DERSequence) ((ASN1Sequence) ((DERTaggedObject) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(3)).getObject()).getObjectAt(2);
        DERSequence obj14033 = (DERSequence) ((ASN1Sequence) ((DERTaggedObject) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(3)).getObject()).getObjectAt(3);
        DERSequence obj14034 = (DERSequence) ((ASN1Sequence) ((DERTaggedObject) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(3)).getObject()).getObjectAt(4);
        DERSequence obj14035 = (DERSequence) ((ASN1Sequence) ((DERTaggedObject) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(3)).getObject()).getObjectAt(5);
        DERSequence obj14036 = (DERSequence) ((ASN1Sequence) ((DERTaggedObject) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(3)).getObject()).getObjectAt(6);
        DERSequence obj1404 = (DERSequence) ((DERSequence) ((DERSet) ((ASN1Sequence) ((BERTaggedObject) asn1.getObjectAt(1)).getObject()).getObjectAt(4)).getObjectAt(0)).getObjectAt(4);

        return new SignedDataTemplate(obj11, obj12, obj14011, obj1402, obj14030, obj14032, obj14033, obj14034, obj14035, obj14036, obj1404);
    }

    /**
     * Each getter decodes its stored bytes again, so each call returns an object parsed anew, and
     * changing it does not touch the template's byte arrays.
     */
    @NotNull
    public ASN1Set getObj11() throws IOException {
        return DERSet.getInstance(obj11);
    }

    @NotNull
    public BERSequence getObj12() throws IOException {
        return (BERSequence) BERSequence.fromByteArray(obj12);
    }

    @NotNull
    public ASN1Integer getObj14011() throws IOException {
        return (ASN1Integer) ASN1Integer.fromByteArray(obj14011);
    }

    @NotNull
    public ASN1Sequence getObj1402() throws IOException {
        return DERSequence.getInstance(obj1402);
    }

    @NotNull
    public ASN1Sequence getObj14030() throws IOException {
        return DERSequence.getInstance(obj14030);
    }

    @NotNull
    public ASN1Sequence getObj14032() throws IOException {
        return DERSequence.getInstance(obj14032);
    }

    @NotNull
    public ASN1Sequence getObj14033() throws IOException {
        return DERSequence.getInstance(obj14033);
    }

    @NotNull
    public ASN1Sequence getObj14034() throws IOException {
        return DERSequence.getInstance(obj14034);
    }

    @NotNull
    public ASN1Sequence getObj14035() throws IOException {
        return DERSequence.getInstance(obj14035);
    }

    @NotNull
    public ASN1Sequence getObj14036() throws IOException {
        return DERSequence.getInstance(obj14036);
    }

    @NotNull
    public ASN1Sequence getObj1404() throws IOException {
        return DERSequence.getInstance(obj1404);
    }

    /**
     * Serializes the whole template with ObjectOutputStream and Base64-encodes the bytes; the
     * resulting text is read back through fromBase64.
     */
    @NotNull
    public String toBase64() throws IOException {
        return Base64.getEncoder().encodeToString(objToByte(this));
    }

    @NotNull
    public static SignedDataTemplate fromBase64(String base64) throws IOException, ClassNotFoundException {
        // Base64.getDecoder rejects malformed text with IllegalArgumentException before any
        // deserialization starts.
        return byteToObj(Base64.getDecoder().decode(base64));
    }

    private byte[] objToByte(SignedDataTemplate template) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectOutputStream objStream = new ObjectOutputStream(byteStream);
        objStream.writeObject(template);

        return byteStream.toByteArray();
    }

    private static SignedDataTemplate byteToObj(byte[] bytes) throws IOException, ClassNotFoundException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        // resolveClass runs for each class descriptor in the stream, so any name other than this
        // class or byte[] stops the read with InvalidClassException before such a class is loaded.
        // A new field of another type would need its class name added here.
        ObjectInputStream objStream = new ObjectInputStream(byteStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!SignedDataTemplate.class.getName().equals(name) && !byte[].class.getName().equals(name)) {
                    throw new InvalidClassException(name, "Unexpected class in serialized template");
                }
                return super.resolveClass(desc);
            }
        };
        // The top-level object must be a SignedDataTemplate; a stream whose top object is a bare
        // byte array passes resolveClass but fails this cast with ClassCastException.
        return (SignedDataTemplate) objStream.readObject();
    }

    private ASN1Primitive toDERObject(byte[] data) throws IOException {
        ByteArrayInputStream inStream = new ByteArrayInputStream(data);
        ASN1InputStream asnInputStream = new ASN1InputStream(inStream);
        return asnInputStream.readObject();
    }
}
