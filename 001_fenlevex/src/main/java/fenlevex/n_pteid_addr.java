/*
 * Holds one address record as plain strings, set all at once by the 27-argument constructor or
 * left empty by the no-argument one, and read back through getters; this is the type returned by
 * the native of_getPTEID_AddrObj declared in n_pbni_airc_cc. The fields are package-private, so
 * other code in package fenlevex can also assign them directly. The version field has no getter
 * and no constructor argument, so it only changes through that package access.
 */
package fenlevex;

import java.util.logging.Level;
import java.util.logging.Logger;

public class n_pteid_addr {
    //Propriedades do objeto
    int version;
    /**
     * Each String field holds exactly the reference it was given, null included; no trimming,
     * format or length check is made anywhere in this class.
     */
    String addrType;
    String country;
    String district;
    String districtDesc;
    String municipality;
    String municipalityDesc;
    String freguesia;
    String freguesiaDesc;
    String streettypeAbbr;
    String streettype;
    String street;
    String buildingAbbr;
    String building;
    String door;
    String floor;
    String side;
    String place;
    String locality;
    /**
     * cp4 and cp3 are kept as two separate strings next to postal and postalF; nothing here joins
     * or checks them.
     */
    String cp4;
    String cp3;
    String postal;
    String countryDescF;
    String addressF;
    String cityF;
    String regioF;
    String localityF;
    String postalF;
    
    //Construtor
    public n_pteid_addr() {
        // Logging at INFO is the only work done, so afterwards every String field is null and
        // version is 0.
        Logger.getLogger(n_pteid_addr.class.getName()).log(Level.INFO, "{0}: Construtor vazio", n_pteid_addr.class.getName());
    }

    /**
     * Every argument is a String taken by position, so two swapped arguments still compile and
     * land in the wrong fields. PostalF comes eleventh, between Streettype and Street, although it
     * is stored last. Because no version argument exists, version keeps its default of 0 here as
     * well.
     */
    public n_pteid_addr(String AddrType, String Country, String District, String DistrictDesc, String Municipality, 
                        String MunicipalityDesc, String Freguesia, String FreguesiaDesc, String StreettypeAbbr, String Streettype, 
                        String PostalF, String Street, String BuildingAbbr, String Building, String Door, 
                        String Floor, String Side, String Place, String Locality, String Cp4, 
                        String Cp3, String Postal, String CountryDescF, String AddressF, String CityF, 
                        String RegioF, String LocalityF) {
        addrType = AddrType;
        country = Country;
        district = District;
        districtDesc = DistrictDesc;
        municipality = Municipality;
        municipalityDesc = MunicipalityDesc;
        freguesia = Freguesia;
        freguesiaDesc = FreguesiaDesc;
        streettypeAbbr = StreettypeAbbr;
        streettype = Streettype;
        street = Street;
        buildingAbbr = BuildingAbbr;
        building = Building;
        door = Door;
        floor = Floor;
        side = Side;
        place = Place;
        locality = Locality;
        cp4 = Cp4;
        cp3 = Cp3;
        postal = Postal;
        countryDescF = CountryDescF;
        addressF = AddressF;
        cityF = CityF;
        regioF = RegioF;
        localityF = LocalityF;
        // PostalF is assigned last even though it arrives as the eleventh argument; each field is
        // still set once, so the order of these assignments has no effect.
        postalF = PostalF;
    }        
    
    //Métodos GETs

    public String getAddrType() {
        return addrType;
    }

    public String getCountry() {
        return country;
    }

    public String getDistrict() {
        return district;
    }

    public String getDistrictDesc() {
        return districtDesc;
    }

    public String getMunicipality() {
        return municipality;
    }

    public String getMunicipalityDesc() {
        return municipalityDesc;
    }

    public String getFreguesia() {
        return freguesia;
    }

    public String getFreguesiaDesc() {
        return freguesiaDesc;
    }

    public String getStreettypeAbbr() {
        return streettypeAbbr;
    }

    public String getStreettype() {
        return streettype;
    }

    public String getStreet() {
        return street;
    }

    public String getBuildingAbbr() {
        return buildingAbbr;
    }

    public String getBuilding() {
        return building;
    }

    public String getDoor() {
        return door;
    }

    public String getFloor() {
        return floor;
    }

    public String getSide() {
        return side;
    }

    public String getPlace() {
        return place;
    }

    public String getLocality() {
        return locality;
    }

    public String getCp4() {
        return cp4;
    }

    public String getCp3() {
        return cp3;
    }

    public String getPostal() {
        return postal;
    }

    public String getCountryDescF() {
        return countryDescF;
    }

    public String getAddressF() {
        return addressF;
    }

    public String getCityF() {
        return cityF;
    }

    public String getRegioF() {
        return regioF;
    }

    public String getLocalityF() {
        return localityF;
    }

    /**
     * The last getter; version is the only field with no getter.
     */
    public String getPostalF() {
        return postalF;
    }
       
}
