/*
 * Checked exception declared by many native methods, optionally carrying a message.
 */
package ralrinix;

public class n_digsignexception extends Exception {
    
    public n_digsignexception() {
    }
    
    public n_digsignexception(String msg) {
        super(msg);
    }  
}
