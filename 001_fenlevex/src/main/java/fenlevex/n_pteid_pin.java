/*
 * Describes one PIN entry: its numeric type, id, usage code, tries left and flags, plus three text
 * labels. The native of_getPTEID_PinsObj declared in n_pbni_airc_cc returns an array of these. The
 * fields are package-private, so they are set by the constructor or directly from within package
 * fenlevex.
 */
package fenlevex;

import java.util.logging.Level;
import java.util.logging.Logger;

public class n_pteid_pin {
    //Propriedades do objeto
    long pinType;
    /**
     * id is a byte, the same type as the ref argument of of_verifyPIN, of_changePIN and
     * of_unblockPIN.
     */
    byte id;    
    long usageCode;
    /**
     * triesLeft keeps the value given at construction; no method of this class updates it.
     */
    long triesLeft;
    long flags;
    String label;
    String shortUsage;
    String longUsage;
    
    //Construtor
    public n_pteid_pin() {
        Logger.getLogger(n_pteid_pin.class.getName()).log(Level.INFO, "{0}: Construtor vazio", n_pteid_pin.class.getName());
    }
    
    public n_pteid_pin(long pinType, byte id, long usageCode, long triesLeft, long flags, String label, String shortUsage, String longUsage) {
        this.pinType = pinType;
        this.id = id;
        this.usageCode = usageCode;
        this.triesLeft = triesLeft;
        this.flags = flags;
        this.label = label;
        this.shortUsage = shortUsage;
        this.longUsage = longUsage;
    }

    public long getPinType() {
        return pinType;
    }

    public byte getId() {
        return id;
    }

    public long getUsageCode() {
        return usageCode;
    }

    public long getTriesLeft() {
        return triesLeft;
    }

    public long getFlags() {
        return flags;
    }

    public String getLabel() {
        return label;
    }

    public String getShortUsage() {
        return shortUsage;
    }

    public String getLongUsage() {
        return longUsage;
    }
}
