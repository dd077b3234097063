package fenlevex;

/**
 * Checked exception that every native method of n_pbni_airc_cc declares.
 */
public class n_ccexception extends Exception { 
   
   //Parameterless Constructor
   public n_ccexception() {
       
   }

   //Constructor that accepts a message
   public n_ccexception(String message)
   {
      super(message);
   }
   
}
