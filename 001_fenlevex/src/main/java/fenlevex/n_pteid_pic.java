/*
 * Holds photo data as a short version and six byte arrays. Every field is private and there are no
 * setters, so the values come only from the constructor; the native of_getPTEID_PicObj declared in
 * n_pbni_airc_cc returns this type.
 */
package fenlevex;

import java.util.logging.Level;
import java.util.logging.Logger;

public class n_pteid_pic {
    //Propriedades do objeto

    private short version;
    private byte[] cbeff;
    private byte[] facialrechdr;
    private byte[] facialinfo;
    private byte[] imageinfo;
    private byte[] picture;
    private byte[] picturePNG;

    //Construtor do objeto
    public n_pteid_pic() {
        Logger.getLogger(n_pteid_pic.class.getName()).log(Level.INFO, "{0}: Construtor vazio", n_pteid_pic.class.getName());
    }

    /**
     * The arrays are stored by reference, not copied, and each getter returns that same array, so
     * any change to an array's contents is seen by every holder of it.
     */
    public n_pteid_pic(short version, byte[] cbeff, byte[] facialrechdr, byte[] facialinfo, byte[] imageinfo, byte[] picture, byte[] picturePNG) {
        this.version = version;
        this.cbeff = cbeff;
        this.facialrechdr = facialrechdr;
        this.facialinfo = facialinfo;
        this.imageinfo = imageinfo;
        this.picture = picture;
        this.picturePNG = picturePNG;
    }

    //Métodos GET
    public short getVersion() {
        return version;
    }

    public byte[] getCbeff() {
        return cbeff;
    }

    public byte[] getFacialrechdr() {
        return facialrechdr;
    }

    public byte[] getFacialinfo() {
        return facialinfo;
    }

    public byte[] getImageinfo() {
        return imageinfo;
    }

    public byte[] getPicture() {
        return picture;
    }
    public byte[] getPicturePNG() {
        return picturePNG;
    }
}
