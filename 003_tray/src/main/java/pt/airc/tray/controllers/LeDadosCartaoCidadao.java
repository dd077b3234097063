/*
 * Reads card data through one shared reader object, lerdados, and turns it into flat JSON strings.
 * getDadosPublicos copies identity fields and getDadosComPin copies address fields, each under a
 * fixed JSON key. Each call fetches fresh objects from the reader and overwrites the matching
 * fields, so those fields hold whatever the latest call fetched. On n_ccexception, neither method
 * throws. Each returns JSON with the keys "dadoscompin" and "erro", and the boolean in
 * "dadoscompin" tells the caller which method failed.
 */
package pt.airc.tray.controllers;

import fenlevex.n_ccexception;
import fenlevex.n_pbni_airc_cc;
import fenlevex.n_pteid_addr;
import fenlevex.n_pteid_id;
import fenlevex.n_pteid_pin;

import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.airc.tray.websockets.WebSocketFrameHandler;

public class LeDadosCartaoCidadao {

    
    /**
     * Created once in the constructor and used by both methods for every card read.
     */
    n_pbni_airc_cc lerdados = null;

    n_pteid_addr dadosCCSemPin = null;
    n_pteid_id dadosCCSemPinV2 = null;
    n_pteid_pin pin = null;
    n_pteid_addr dadosCCComPin = null;
    
    
    /**
     * The logger is obtained under the WebSocketFrameHandler name, so these debug lines are
     * enabled or filtered by that logger's level, not by this class's name.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(WebSocketFrameHandler.class.getCanonicalName());
        
    /**
     * The data objects created here are placeholders: the reader call in each method replaces them
     * before any getter is used.
     */
    public LeDadosCartaoCidadao() {
        lerdados = new  n_pbni_airc_cc();
        pin = new n_pteid_pin();
        dadosCCSemPinV2 = new n_pteid_id();
        dadosCCComPin = new n_pteid_addr();
    }

    public String getDadosPublicos() {
        String dados = "";
        JsonObject dadosSemPin = new JsonObject();
        try {
            
            // The card read happens before any property is added. If it throws, the result holds
            // only the two error keys, for example {"dadoscompin":false,"erro":"..."}.
            dadosCCSemPinV2 = lerdados.of_getPTEID_IdObj();
            
            dadosSemPin.addProperty("deliveryEntity", dadosCCSemPinV2.getDeliveryEntity());
            dadosSemPin.addProperty("deliveryDate", dadosCCSemPinV2.getDeliveryDate());
            dadosSemPin.addProperty("validityDate", dadosCCSemPinV2.getValidityDate());
            dadosSemPin.addProperty("birthDate", dadosCCSemPinV2.getBirthDate());
            dadosSemPin.addProperty("cardNumber", dadosCCSemPinV2.getCardNumber());
            dadosSemPin.addProperty("cardNumberPAN", dadosCCSemPinV2.getCardNumberPAN());
            dadosSemPin.addProperty("cardVersion", dadosCCSemPinV2.getCardVersion());
            dadosSemPin.addProperty("country", dadosCCSemPinV2.getCountry());
            dadosSemPin.addProperty("documentType", dadosCCSemPinV2.getDocumentType());
            dadosSemPin.addProperty("firstname", dadosCCSemPinV2.getFirstname());
            dadosSemPin.addProperty("firstnameFather", dadosCCSemPinV2.getFirstnameFather());
            dadosSemPin.addProperty("firstnameMother", dadosCCSemPinV2.getFirstnameMother());
            dadosSemPin.addProperty("height", dadosCCSemPinV2.getHeight());
            dadosSemPin.addProperty("locale", dadosCCSemPinV2.getLocale());
            dadosSemPin.addProperty("mrz1", dadosCCSemPinV2.getMrz1());
            dadosSemPin.addProperty("mrz2", dadosCCSemPinV2.getMrz2());
            dadosSemPin.addProperty("mrz3", dadosCCSemPinV2.getMrz3());
            dadosSemPin.addProperty("name", dadosCCSemPinV2.getName());
            dadosSemPin.addProperty("nameFather", dadosCCSemPinV2.getNameFather());
            dadosSemPin.addProperty("nameMother", dadosCCSemPinV2.getNameMother());
            dadosSemPin.addProperty("nationality", dadosCCSemPinV2.getNationality());
            dadosSemPin.addProperty("notes", dadosCCSemPinV2.getNotes());
            dadosSemPin.addProperty("numBI", dadosCCSemPinV2.getNumBI());
            dadosSemPin.addProperty("numNIF", dadosCCSemPinV2.getNumNIF());
            dadosSemPin.addProperty("numSNS", dadosCCSemPinV2.getNumSNS());
            dadosSemPin.addProperty("sex", dadosCCSemPinV2.getSex());
            dadosSemPin.addProperty("numSS", dadosCCSemPinV2.getNumSS());
            
            // Gson writes the JSON in compact form, with keys in insertion order. Duplicate keys
            // cannot occur because every key above is distinct.
            dados = dadosSemPin.toString();
            LOGGER.debug("DADOS CC SEM PIN: >>>>>>>>>>>>>>>>>>" + dados);
        } catch (n_ccexception e) {
            e.printStackTrace();
            // The same JsonObject is reused on the error path, so any properties added before the
            // exception stay alongside the error keys. The value false marks a failure of the
            // identity read.
            dadosSemPin.addProperty("dadoscompin", false);
            dadosSemPin.addProperty("erro", e.toString());
            dados = dadosSemPin.toString();
            LOGGER.debug("ERRO: " + e.toString());
        }
        // For both outcomes handled here, dados is replaced by serialised JSON, so the initial
        // empty string is returned only if that assignment is never reached.
        return dados;
    }

    public String getDadosComPin() {
        String dados = "";
        JsonObject dadosComPin = new JsonObject();
        try {
            
            // The address object is read first, so an address failure skips the identity read and
            // leaves dadosCCSemPinV2 holding the result of the previous call.
            dadosCCComPin = lerdados.of_getPTEID_AddrObj();
            dadosCCSemPinV2 = lerdados.of_getPTEID_IdObj();
            
            // Only address getters feed this JSON. The identity object fetched above refreshes the
            // shared field but adds no keys here.
            dadosComPin.addProperty("addrType", dadosCCComPin.getAddrType());
            dadosComPin.addProperty("district", dadosCCComPin.getDistrict());
            dadosComPin.addProperty("districtDesc", dadosCCComPin.getDistrictDesc());
            dadosComPin.addProperty("municipality", dadosCCComPin.getMunicipality());
            dadosComPin.addProperty("municipalityDesc", dadosCCComPin.getMunicipalityDesc());
            dadosComPin.addProperty("freguesia", dadosCCComPin.getFreguesia());
            dadosComPin.addProperty("freguesiaDesc", dadosCCComPin.getFreguesiaDesc());
            dadosComPin.addProperty("streettypeAbbr", dadosCCComPin.getStreettypeAbbr());
            dadosComPin.addProperty("streettype", dadosCCComPin.getStreettype());
            dadosComPin.addProperty("street", dadosCCComPin.getStreet());
            dadosComPin.addProperty("buildingAbbr", dadosCCComPin.getBuildingAbbr());
            dadosComPin.addProperty("building", dadosCCComPin.getBuilding());
            dadosComPin.addProperty("door", dadosCCComPin.getDoor());
            dadosComPin.addProperty("floor", dadosCCComPin.getFloor());
            dadosComPin.addProperty("side", dadosCCComPin.getSide());
            dadosComPin.addProperty("place", dadosCCComPin.getPlace());
            dadosComPin.addProperty("locality", dadosCCComPin.getLocality());
            dadosComPin.addProperty("cp3", dadosCCComPin.getCp3());
            dadosComPin.addProperty("cp4", dadosCCComPin.getCp4());
            dadosComPin.addProperty("postal", dadosCCComPin.getPostal());
            dadosComPin.addProperty("country", dadosCCComPin.getCountry());
            dadosComPin.addProperty("postalF", dadosCCComPin.getPostalF());
            dadosComPin.addProperty("countryDescF", dadosCCComPin.getCountryDescF());
            dadosComPin.addProperty("addressF", dadosCCComPin.getAddressF());
            dadosComPin.addProperty("cityF", dadosCCComPin.getCityF());
            dadosComPin.addProperty("regioF", dadosCCComPin.getRegioF());
            dadosComPin.addProperty("localityF", dadosCCComPin.getLocalityF());
            
            // Each key is added once, so the output has exactly the 26 address keys in the order
            // written above.
            dados = dadosComPin.toString();
            LOGGER.debug("DADOS CC COM PIN: >>>>>>>>>>>>>>>>>>" + dados);
        } catch (n_ccexception e) {
            e.printStackTrace();
            // The value true separates this failure from the identity-only failure in
            // getDadosPublicos, which writes false under the same key.
            dadosComPin.addProperty("dadoscompin", true);
            dadosComPin.addProperty("erro", e.toString());
            dados = dadosComPin.toString();
            LOGGER.debug("ERRO: " + e.toString());
        }
        return dados;
    }
    
    
}
