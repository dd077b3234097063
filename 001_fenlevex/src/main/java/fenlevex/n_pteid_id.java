/*
 * Carries one identity record, made of a short version plus 27 strings, set together by the
 * positional constructor or left null by the empty one and read back through getters. It is the
 * type returned by the native of_getPTEID_IdObj declared in n_pbni_airc_cc. The fields are
 * package-private, so code in package fenlevex can also assign them directly.
 */
package fenlevex;

import java.util.logging.Level;
import java.util.logging.Logger;

public class n_pteid_id {
    //Propriedades do objeto
    short version;
    String deliveryEntity;
    String country;
    String documentType;
    String cardNumber;
    String cardNumberPAN;
    String cardVersion;
    /**
     * Dates such as deliveryDate, validityDate and birthDate are stored as the strings given, as
     * is height; nothing here parses them or checks their format.
     */
    String deliveryDate;
    String locale;
    String validityDate;
    String name;
    String firstname;
    String sex;
    String nationality;
    String birthDate;
    String height;
    String numBI;
    String nameFather;
    String firstnameFather;
    String nameMother;
    String firstnameMother;
    String numNIF;
    String numSS;
    String numSNS;
    String notes;
    /**
     * mrz1, mrz2 and mrz3 are three separate strings, filled from the last three constructor
     * arguments in that order.
     */
    String mrz1;
    String mrz2;
    String mrz3;
    
    //Construtor vazio    
    public n_pteid_id() {
        // Logging is the only work done, so afterwards version is 0 and every String field is
        // null.
        Logger.getLogger(n_pteid_id.class.getName()).log(Level.INFO, "{0}: Construtor vazio", n_pteid_id.class.getName());
    }
    
    /**
     * Every parameter after the short Version is a String, taken in the same order as the fields
     * are declared, so swapped arguments compile and land in the wrong field. Each value is stored
     * by reference exactly as passed, null included.
     */
    public n_pteid_id(short Version, String DeliveryEntity, String Country, String DocumentType, String CardNumber, 
                      String CardNumberPAN, String CardVersion, String DeliveryDate, String Locale, String ValidityDate, 
                      String Name, String Firstname, String Sex, String Nationality, String BirthDate,
                      String Height, String NumBI, String NameFather, String FirstnameFather, String NameMother,
                      String FirstnameMother, String NumNIF, String NumSS, String NumSNS, String Notes, 
                      String Mrz1, String Mrz2, String Mrz3) {
        
        version = Version;
        deliveryEntity = DeliveryEntity;
        country = Country;
        documentType = DocumentType;
        cardNumber = CardNumber;
        cardNumberPAN = CardNumberPAN;
        cardVersion = CardVersion;
        deliveryDate = DeliveryDate;
        locale = Locale;
        validityDate = ValidityDate;
        name = Name;
        firstname = Firstname;
        sex = Sex;
        nationality = Nationality;
        birthDate = BirthDate;
        height = Height;
        numBI = NumBI;
        nameFather = NameFather;
        firstnameFather = FirstnameFather;
        nameMother = NameMother;
        firstnameMother = FirstnameMother;
        numNIF = NumNIF;
        numSS = NumSS;
        numSNS = NumSNS;
        notes = Notes;
        mrz1 = Mrz1;
        mrz2 = Mrz2;
        mrz3 = Mrz3;
    }

    //Métodos GET

    public int getVersion() {
        // The short field is widened to int on return, so a stored value such as -1 comes back as
        // -1 with nothing lost.
        return version;
    }

    public String getDeliveryEntity() {
        return deliveryEntity;
    }

    public String getCountry() {
        return country;
    }

    public String getDocumentType() {
        return documentType;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCardNumberPAN() {
        return cardNumberPAN;
    }

    public String getCardVersion() {
        return cardVersion;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public String getLocale() {
        return locale;
    }

    public String getValidityDate() {
        return validityDate;
    }

    public String getName() {
        return name;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getSex() {
        return sex;
    }

    public String getNationality() {
        return nationality;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public String getHeight() {
        return height;
    }

    public String getNumBI() {
        return numBI;
    }

    public String getNameFather() {
        return nameFather;
    }

    public String getFirstnameFather() {
        return firstnameFather;
    }

    public String getNameMother() {
        return nameMother;
    }

    public String getFirstnameMother() {
        return firstnameMother;
    }

    public String getNumNIF() {
        return numNIF;
    }

    public String getNumSS() {
        return numSS;
    }

    public String getNumSNS() {
        return numSNS;
    }

    public String getNotes() {
        return notes;
    }

    public String getMrz1() {
        return mrz1;
    }

    public String getMrz2() {
        return mrz2;
    }

    public String getMrz3() {
        return mrz3;
    }
        
}
