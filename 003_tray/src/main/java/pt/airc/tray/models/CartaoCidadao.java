package pt.airc.tray.models;

import java.util.Properties;

/**
 * Class que alberga as propriedades do cartão do cidadão.
 */
public class CartaoCidadao {

	/**
	 * Every card field lives in this one Properties object, under a key spelled exactly like its
	 * getter and setter suffix (getAddr_cityF uses "addr_cityF"). A new instance is empty, so
	 * every getter returns "" until its setter runs. The getter and setter of a field must use the
	 * same literal key. If they don't, the code still compiles, but the getter returns "" forever.
	 */
	private Properties props = new Properties();

	/**
	 * Faz return da propriedade indicada, ou vazio se não existir
	 * 
	 * @param nome
	 * @return
	 */
	private String getProperty(String nome) {
		
		// Properties.getProperty returns null for an absent key, and also for a value that is not
		// a String. The getters never pass that null on.
		String res  = this.props.getProperty(nome);
		
		// An absent key reads as "", the same as a field set to "". Callers therefore cannot tell
		// a missing field from a blank one.
		if(res == null) {
			res = "";
		}
		
		return res;

	}
	/**
	 * método que permite fazer carregamento de props, recebendo como argumento nome e valor;
	 * @param nome
	 * @param valor
	 */
	private void setProperty(String nome, String valor) {
		// Properties rejects null keys and values, so passing null to any public setter throws
		// NullPointerException instead of clearing the field. Setting the same key again replaces
		// the earlier value.
		this.props.setProperty(nome, valor);
	}
	/**
	 * método que permite devolver props
	 * @return props
	 */
	public Properties getProps() {
		// This returns the internal object itself, not a copy. Anything added, changed or removed
		// through it is seen by every getter. It also holds the "exception" entry alongside the
		// card fields. Entries added with put and a non-String value read back as "" through the
		// getters.
		return this.props;
	}
	/**
	 * método que permite devolver a exception
	 * @return exception
	 */
	public String getException() {
		// The error text shares the map with the card data. An empty result means "exception" was
		// never set or was set to "".
		return this.getProperty("exception");
	}
	/**
	 * método que permite alterar a exception
	 * @param exception
	 */
	public void setException(String exception) {
		// Null is not accepted here: it throws NullPointerException like every other setter.
		this.setProperty("exception", exception);
	}
	/**
	 * método que permite devolver o addr_addressF
	 * @return addr_addressF
	 */
	public String getAddr_addressF() {
		// The addr_ fields hold plain strings exactly as they were stored. Nothing in this class
		// parses, trims or validates them.
		return this.getProperty("addr_addressF");
	}
	/**
	 * método que permite alterar o addr_addressF
	 * @param addr_addressF
	 */
	public void setAddr_addressF(String addr_addressF) {
		// The setters below keep no state of their own. Each one only writes its key into props,
		// so getProps sees the result at once.
		this.setProperty("addr_addressF", addr_addressF);
	}
	/**
	 * método que permite devolver addr_addrType
	 * @return addr_addrType
	 */
	public String getAddr_addrType() {
		return this.getProperty("addr_addrType");
	}
	/**
	 * método que permite alterar o addr_addrType
	 * @param addr_addrType
	 */
	public void setAddr_addrType(String addr_addrType) {
		this.setProperty("addr_addrType", addr_addrType);
	}
	/**
	 * método que permite devolver addr_building
	 * @return addr_building
	 */
	public String getAddr_building() {
		return this.getProperty("addr_building");
	}
	/**
	 * método que permite alterar o addr_building
	 * @param addr_building
	 */
	public void setAddr_building(String addr_building) {
		this.setProperty("addr_building", addr_building);
	}
	/**
	 * método que permite devolver addr_buildingAbbr
	 * @return addr_buildingAbbr
	 */
	public String getAddr_buildingAbbr() {
		return this.getProperty("addr_buildingAbbr");
	}
	/**
	 * método que permite alterar o addr_buildingAbbr
	 * @param addr_buildingAbbr
	 */
	public void setAddr_buildingAbbr(String addr_buildingAbbr) {
		this.setProperty("addr_buildingAbbr", addr_buildingAbbr);
	}
	/**
	 * método que permite devolver addr_cityF
	 * @return addr_cityF
	 */
	public String getAddr_cityF() {
		return this.getProperty("addr_cityF");
	}
	/**
	 * método que permite alterar o addr_cityF
	 * @param addr_cityF
	 */
	public void setAddr_cityF(String addr_cityF) {
		this.setProperty("addr_cityF", addr_cityF);
	}
	/**
	 * método que permite devolver addr_countryDescF
	 * @return addr_countryDescF
	 */
	public String getAddr_countryDescF() {
		return this.getProperty("addr_countryDescF");
	}
	/**
	 * método que permite alterar o addr_countryDescF
	 * @param addr_countryDescF
	 */
	public void setAddr_countryDescF(String addr_countryDescF) {
		this.setProperty("addr_countryDescF", addr_countryDescF);
	}
	/**
	 * método que permite devolver addr_cp3
	 * @return addr_cp3
	 */
	public String getAddr_cp3() {
		// addr_cp3 and addr_cp4 are separate keys, read and written independently. Nothing here
		// combines them or checks their lengths.
		return this.getProperty("addr_cp3");
	}
	/**
	 * método que permite alterar o addr_cp3
	 * @param addr_cp3
	 */
	public void setAddr_cp3(String addr_cp3) {
		this.setProperty("addr_cp3", addr_cp3);
	}
	/**
	 * método que permite devolver addr_cp4
	 * @return addr_cp4
	 */
	public String getAddr_cp4() {
		return this.getProperty("addr_cp4");
	}
	/**
	 * método que permite alterar o addr_cp4
	 * @param addr_cp4
	 */
	public void setAddr_cp4(String addr_cp4) {
		this.setProperty("addr_cp4", addr_cp4);
	}
	/**
	 * método que permite devolver addr_district
	 * @return addr_district
	 */
	public String getAddr_district() {
		return this.getProperty("addr_district");
	}
	/**
	 * método que permite alterar o addr_district
	 * @param addr_district
	 */
	public void setAddr_district(String addr_district) {
		this.setProperty("addr_district", addr_district);
	}
	/**
	 * método que permite devolver addr_districtDesc
	 * @return addr_districtDesc
	 */
	public String getAddr_districtDesc() {
		return this.getProperty("addr_districtDesc");
	}
	/**
	 * método que permite alterar o addr_districtDesc
	 * @param addr_districtDesc
	 */
	public void setAddr_districtDesc(String addr_districtDesc) {
		this.setProperty("addr_districtDesc", addr_districtDesc);
	}
	/**
	 * método que permite devolver addr_door
	 * @return addr_door
	 */
	public String getAddr_door() {
		return this.getProperty("addr_door");
	}
	/**
	 * método que permite alterar o addr_door
	 * @param addr_door
	 */
	public void setAddr_door(String addr_door) {
		this.setProperty("addr_door", addr_door);
	}
	/**
	 * método que permite devolver addr_floor
	 * @return addr_floor
	 */
	public String getAddr_floor() {
		return this.getProperty("addr_floor");
	}
	/**
	 * método que permite alterar o addr_floor
	 * @param addr_floor
	 */
	public void setAddr_floor(String addr_floor) {
		this.setProperty("addr_floor", addr_floor);
	}
	/**
	 * método que permite devolver addr_freguesia
	 * @return addr_freguesia
	 */
	public String getAddr_freguesia() {
		return this.getProperty("addr_freguesia");
	}
	/**
	 * método que permite alterar o addr_freguesia
	 * @param addr_freguesia
	 */
	public void setAddr_freguesia(String addr_freguesia) {
		this.setProperty("addr_freguesia", addr_freguesia);
	}
	/**
	 * método que permite devolver addr_freguesiaDesc
	 * @return addr_freguesiaDesc
	 */
	public String getAddr_freguesiaDesc() {
		return this.getProperty("addr_freguesiaDesc");
	}
	/**
	 * método que permite alterar o addr_freguesiaDesc
	 * @param addr_freguesiaDesc
	 */
	public void setAddr_freguesiaDesc(String addr_freguesiaDesc) {
		this.setProperty("addr_freguesiaDesc", addr_freguesiaDesc);
	}
	/**
	 * método que permite devolver addr_country
	 * @return addr_country
	 */
	public String getAddr_country() {
		return this.getProperty("addr_country");
	}
	/**
	 * método que permite alterar o addr_country
	 * @param addr_Idcountry
	 */
	public void setAddr_country(String addr_Idcountry) {
		// The key is "addr_country" even though the parameter is named addr_Idcountry.
		// getAddr_country reads the same key.
		this.setProperty("addr_country", addr_Idcountry);
	}
	/**
	 * método que permite devolver addr_locality
	 * @return addr_locality
	 */
	public String getAddr_locality() {
		return this.getProperty("addr_locality");
	}
	/**
	 * método que permite alterar o addr_locality
	 * @param addr_locality
	 */
	public void setAddr_locality(String addr_locality) {
		this.setProperty("addr_locality", addr_locality);
	}
	/**
	 * método que permite devolver addr_localityF
	 * @return addr_localityF
	 */
	public String getAddr_localityF() {
		return this.getProperty("addr_localityF");
	}
	/**
	 * método que permite alterar o addr_localityF
	 * @param addr_localityF
	 */
	public void setAddr_localityF(String addr_localityF) {
		this.setProperty("addr_localityF", addr_localityF);
	}
	/**
	 * método que permite devolver addr_municipality
	 * @return addr_municipality
	 */
	public String getAddr_municipality() {
		return this.getProperty("addr_municipality");
	}
	/**
	 * método que permite alterar o addr_municipality
	 * @param addr_municipality
	 */
	public void setAddr_municipality(String addr_municipality) {
		this.setProperty("addr_municipality", addr_municipality);
	}
	/**
	 * método que permite devolver addr_municipalityDesc
	 * @return addr_municipalityDesc
	 */
	public String getAddr_municipalityDesc() {
		return this.getProperty("addr_municipalityDesc");
	}
	/**
	 * método que permite alterar o addr_municipalityDesc
	 * @param addr_municipalityDesc
	 */
	public void setAddr_municipalityDesc(String addr_municipalityDesc) {
		this.setProperty("addr_municipalityDesc", addr_municipalityDesc);
	}
	/**
	 * método que permite devolver addr_numMor
	 * @return addr_numMor
	 */
	public String getAddr_numMor() {
		return this.getProperty("addr_numMor");
	}
	/**
	 * método que permite alterar o addr_numMor
	 * @param addr_numMor
	 */
	public void setAddr_numMor(String addr_numMor) {
		this.setProperty("addr_numMor", addr_numMor);
	}
	/**
	 * método que permite devolver addr_numMorF
	 * @return addr_numMorF
	 */
	public String getAddr_numMorF() {
		return this.getProperty("addr_numMorF");
	}
	/**
	 * método que permite alterar o addr_numMorF
	 * @param addr_numMorF
	 */
	public void setAddr_numMorF(String addr_numMorF) {
		this.setProperty("addr_numMorF", addr_numMorF);
	}
	/**
	 * método que permite devolver addr_place
	 * @return addr_place
	 */
	public String getAddr_place() {
		return this.getProperty("addr_place");
	}
	/**
	 * método que permite alterar o addr_place
	 * @param addr_place
	 */
	public void setAddr_place(String addr_place) {
		this.setProperty("addr_place", addr_place);
	}
	/**
	 * método que permite devolver addr_postal
	 * @return addr_postal
	 */
	public String getAddr_postal() {
		return this.getProperty("addr_postal");
	}
	/**
	 * método que permite alterar o addr_postal
	 * @param addr_postal
	 */
	public void setAddr_postal(String addr_postal) {
		this.setProperty("addr_postal", addr_postal);
	}
	/**
	 * método que permite devolver addr_postalF
	 * @return addr_postalF
	 */
	public String getAddr_postalF() {
		return this.getProperty("addr_postalF");
	}
	/**
	 * método que permite alterar o addr_postalF
	 * @param addr_postalF
	 */
	public void setAddr_postalF(String addr_postalF) {
		this.setProperty("addr_postalF", addr_postalF);
	}
	/**
	 * método que permite devolver addr_regioF
	 * @return addr_regioF
	 */
	public String getAddr_regioF() {
		return this.getProperty("addr_regioF");
	}
	/**
	 * método que permite alterar o addr_regioF
	 * @param addr_regioF
	 */
	public void setAddr_regioF(String addr_regioF) {
		this.setProperty("addr_regioF", addr_regioF);
	}
	/**
	 * método que permite devolver addr_side
	 * @return addr_side
	 */
	public String getAddr_side() {
		return this.getProperty("addr_side");
	}
	/**
	 * método que permite alterar o addr_side
	 * @param addr_side
	 */
	public void setAddr_side(String addr_side) {
		this.setProperty("addr_side", addr_side);
	}
	/**
	 * método que permite devolver addr_street
	 * @return addr_street
	 */
	public String getAddr_street() {
		return this.getProperty("addr_street");
	}
	/**
	 * método que permite alterar o addr_street
	 * @param addr_street
	 */
	public void setAddr_street(String addr_street) {
		this.setProperty("addr_street", addr_street);
	}
	/**
	 * método que permite devolver addr_streettype
	 * @return addr_streettype
	 */
	public String getAddr_streettype() {
		return this.getProperty("addr_streettype");
	}
	/**
	 * método que permite alterar o addr_streettype
	 * @param addr_streettype
	 */
	public void setAddr_streettype(String addr_streettype) {
		this.setProperty("addr_streettype", addr_streettype);
	}
	/**
	 * método que permite devolver addr_streettypeAbbr
	 * @return addr_streettypeAbbr
	 */
	public String getAddr_streettypeAbbr() {
		return this.getProperty("addr_streettypeAbbr");
	}
	/**
	 * método que permite alterar o addr_streettypeAbbr
	 * @param addr_streettypeAbbr
	 */
	public void setAddr_streettypeAbbr(String addr_streettypeAbbr) {
		this.setProperty("addr_streettypeAbbr", addr_streettypeAbbr);
	}
	/**
	 * método que permite devolver addr_version
	 * @return addr_version
	 */
	public String getAddr_version() {
		return this.getProperty("addr_version");
	}
	/**
	 * método que permite alterar o addr_version
	 * @param addr_version
	 */
	public void setAddr_version(String addr_version) {
		this.setProperty("addr_version", addr_version);
	}
	/**
	 * método que permite devolver id_birthDate
	 * @return id_birthDate
	 */
	public String getId_birthDate() {
		// The id_ fields, dates and numbers included, are plain strings in whatever format the
		// caller stored. No conversion or range check happens here.
		return this.getProperty("id_birthDate");
	}
	/**
	 * método que permite alterar o id_birthDate
	 * @param id_birthDate
	 */
	public void setId_birthDate(String id_birthDate) {
		this.setProperty("id_birthDate", id_birthDate);
	}
	/**
	 * método que permite devolver id_cardNumber
	 * @return id_cardNumber
	 */
	public String getId_cardNumber() {
		// id_cardNumber and id_cardNumberPAN are distinct keys. Setting one leaves the other
		// unchanged.
		return this.getProperty("id_cardNumber");
	}
	/**
	 * método que permite alterar o id_cardNumber
	 * @param id_cardNumber
	 */
	public void setId_cardNumber(String id_cardNumber) {
		this.setProperty("id_cardNumber", id_cardNumber);
	}
	/**
	 * método que permite devolver id_cardNumberPAN
	 * @return id_cardNumberPAN
	 */
	public String getId_cardNumberPAN() {
		return this.getProperty("id_cardNumberPAN");
	}
	/**
	 * método que permite alterar o id_cardNumberPAN
	 * @param id_cardNumberPAN
	 */
	public void setId_cardNumberPAN(String id_cardNumberPAN) {
		this.setProperty("id_cardNumberPAN", id_cardNumberPAN);
	}
	/**
	 * método que permite devolver id_cardVersion
	 * @return id_cardVersion
	 */
	public String getId_cardVersion() {
		return this.getProperty("id_cardVersion");
	}
	/**
	 * método que permite alterar o id_cardVersion
	 * @param id_cardVersion
	 */
	public void setId_cardVersion(String id_cardVersion) {
		this.setProperty("id_cardVersion", id_cardVersion);
	}
	/**
	 * método que permite devolver id_country
	 * @return
	 */
	public String getId_country() {
		return this.getProperty("id_country");
	}
	/**
	 * método que permite alterar o id_country
	 * @param id_country
	 */
	public void setId_country(String id_country) {
		this.setProperty("id_country", id_country);
	}
	/**
	 * método que permite devolver id_deliveryDate
	 * @return id_deliveryDate
	 */
	public String getId_deliveryDate() {
		return this.getProperty("id_deliveryDate");
	}
	/**
	 * método que permite alterar o id_deliveryDate
	 * @param id_deliveryDate
	 */
	public void setId_deliveryDate(String id_deliveryDate) {
		this.setProperty("id_deliveryDate", id_deliveryDate);
	}
	/**
	 * método que permite devolver id_deliveryEntity
	 * @return id_deliveryEntity
	 */
	public String getId_deliveryEntity() {
		return this.getProperty("id_deliveryEntity");
	}
	/**
	 * método que permite alterar o id_deliveryEntity
	 * @param id_deliveryEntity
	 */
	public void setId_deliveryEntity(String id_deliveryEntity) {
		this.setProperty("id_deliveryEntity", id_deliveryEntity);
	}
	/**
	 * método que permite devolver id_documentType
	 * @return id_documentType
	 */
	public String getId_documentType() {
		return this.getProperty("id_documentType");
	}
	/**
	 * método que permite alterar o id_documentType
	 * @param id_documentType
	 */
	public void setId_documentType(String id_documentType) {
		this.setProperty("id_documentType", id_documentType);
	}
	/**
	 * método que permite devolver o id_firstname
	 * @return id_firstname
	 */
	public String getId_firstname() {
		return this.getProperty("id_firstname");
	}
	/**
	 * método que permite alterar o id_firstname
	 * @param id_firstname
	 */
	public void setId_firstname(String id_firstname) {
		this.setProperty("id_firstname", id_firstname);
	}
	/**
	 * método que permite devolver id_firstnameFather
	 * @return id_firstnameFather
	 */
	public String getId_firstnameFather() {
		return this.getProperty("id_firstnameFather");
	}
	/**
	 * método que permite alterar o id_firstnameFather
	 * @param id_firstnameFather
	 */
	public void setId_firstnameFather(String id_firstnameFather) {
		this.setProperty("id_firstnameFather", id_firstnameFather);
	}
	/**
	 * método que permite devolver id_firstnameMother
	 * @return id_firstnameMother
	 */
	public String getId_firstnameMother() {
		return this.getProperty("id_firstnameMother");
	}
	/**
	 * método que permite alterar o id_firstnameMother
	 * @param id_firstnameMother
	 */
	public void setId_firstnameMother(String id_firstnameMother) {
		this.setProperty("id_firstnameMother", id_firstnameMother);
	}
	/**
	 * método que permite devolver id_height
	 * @return id_height
	 */
	public String getId_height() {
		return this.getProperty("id_height");
	}
	/**
	 * método que permite alterar o id_height
	 * @param id_height
	 */
	public void setId_height(String id_height) {
		this.setProperty("id_height", id_height);
	}
	/**
	 * método que permite devolver id_locale
	 * @return id_locale
	 */
	public String getId_locale() {
		return this.getProperty("id_locale");
	}
	/**
	 * método que permite alterar o id_locale
	 * @param id_locale
	 */
	public void setId_locale(String id_locale) {
		this.setProperty("id_locale", id_locale);
	}
	/**
	 * método que permite devolver o id_mrz1
	 * @return id_mrz1
	 */
	public String getId_mrz1() {
		// id_mrz1, id_mrz2 and id_mrz3 are three independent keys. Nothing joins or orders them.
		return this.getProperty("id_mrz1");
	}
	/**
	 * método que permite alterar o id_mrz1
	 * @param id_mrz1
	 */
	public void setId_mrz1(String id_mrz1) {
		this.setProperty("id_mrz1", id_mrz1);
	}
	/**
	 * método que permite devolver o id_mrz2
	 * @return id_mrz2
	 */
	public String getId_mrz2() {
		return this.getProperty("id_mrz2");
	}
	/**
	 * método que permite alterar o id_mrz2
	 * @param id_mrz2
	 */
	public void setId_mrz2(String id_mrz2) {
		this.setProperty("id_mrz2", id_mrz2);
	}
	/**
	 * método que permite devolver o id_mrz3
	 * @return id_mrz3
	 */
	public String getId_mrz3() {
		return this.getProperty("id_mrz3");
	}
	/**
	 * método que permite alterar o id_mrz3
	 * @param id_mrz3
	 */
	public void setId_mrz3(String id_mrz3) {
		this.setProperty("id_mrz3", id_mrz3);
	}
	/**
	 * método que permite devolver o id_name
	 * @return id_name
	 */
	public String getId_name() {
		return this.getProperty("id_name");
	}
	/**
	 * método que permite alterar o id_name
	 * @param id_name
	 */
	public void setId_name(String id_name) {
		this.setProperty("id_name", id_name);
	}
	/**
	 * método que permite devolver o id_nameFather
	 * @return id_nameFather
	 */
	public String getId_nameFather() {
		return this.getProperty("id_nameFather");
	}
	/**
	 * método que permite alterar o id_nameFather
	 * @param id_nameFather
	 */
	public void setId_nameFather(String id_nameFather) {
		this.setProperty("id_nameFather", id_nameFather);
	}
	/**
	 * método que permite devolver o id_nameMother
	 * @return id_nameMother
	 */
	public String getId_nameMother() {
		return this.getProperty("id_nameMother");
	}
	/**
	 * método que permite alterar o id_nameMother
	 * @param id_nameMother
	 */
	public void setId_nameMother(String id_nameMother) {
		this.setProperty("id_nameMother", id_nameMother);
	}
	/**
	 * método que permite devolver o id_nationality
	 * @return id_nationality
	 */
	public String getId_nationality() {
		return this.getProperty("id_nationality");
	}
	/**
	 * método que permite alterar o id_nationality
	 * @param id_nationality
	 */
	public void setId_nationality(String id_nationality) {
		this.setProperty("id_nationality", id_nationality);
	}
	/**
	 * método que permite devolver o id_notes
	 * @return id_notes
	 */
	public String getId_notes() {
		return this.getProperty("id_notes");
	}
	/**
	 * método que permite alterar o id_notes
	 * @param id_notes
	 */
	public void setId_notes(String id_notes) {
		this.setProperty("id_notes", id_notes);
	}
	/**
	 * método que permite devolver o id_numBI
	 * @return id_numBI
	 */
	public String getId_numBI() {
		// This returns the raw stored value. getId_FormatedNumBI gives the spaced form of the same
		// key.
		return this.getProperty("id_numBI");
	}
	/**
	 * método que devolve o id_numBI com o último dígito separado por um espaço
	 * @return id_numBI formatado
	 */
	public String getId_FormatedNumBI() {
		// This reads the same "id_numBI" key as getId_numBI, so an absent value already arrives
		// here as "".
		String numBI = this.getProperty("id_numBI");
		// This guard protects the substring below. On "", length() - 1 is -1, and substring(0, -1)
		// would throw StringIndexOutOfBoundsException.
		if (numBI.isEmpty()) {
			return numBI;
		}
		// Only the last character is split off. For example, "123456789" becomes "12345678 9", and
		// a one-character value "7" becomes " 7" with a leading space. The stored value is not
		// changed.
		return numBI.substring(0, numBI.length() - 1) + " " + numBI.substring(numBI.length() - 1);
	}
	/**
	 * método que permite alterar o id_numBI
	 * @param id_numBI
	 */
	public void setId_numBI(String id_numBI) {
		// The formatted number is derived from this value on every read. Nothing separate is
		// stored for it.
		this.setProperty("id_numBI", id_numBI);
	}
	/**
	 * método que permite devolver o num. de identificação fiscal (id_numNIF)
	 * @return id_numNIF
	 */
	public String getId_numNIF() {
		return this.getProperty("id_numNIF");
	}
	/**
	 * método que permite alterar o id_numNIF
	 * @param id_numNIF
	 */
	public void setId_numNIF(String id_numNIF) {
		this.setProperty("id_numNIF", id_numNIF);
	}
	/**
	 * método que permite devolver o id_numSNS
	 * @return id_numSNS
	 */
	public String getId_numSNS() {
		return this.getProperty("id_numSNS");
	}
	/**
	 * método que permite alterar o id_numSNS
	 * @param id_numSNS
	 */
	public void setId_numSNS(String id_numSNS) {
		this.setProperty("id_numSNS", id_numSNS);
	}
	/**
	 * método que permite devolver o id_sex
	 * @return id_sex
	 */
	public String getId_sex() {
		return this.getProperty("id_sex");
	}
	/**
	 * método que permite alterar o id_sex
	 * @param id_sex
	 */
	public void setId_sex(String id_sex) {
		this.setProperty("id_sex", id_sex);
	}
	/**
	 * método que permite devolver o id_validityDate
	 * @return id_validityDate
	 */
	public String getId_validityDate() {
		return this.getProperty("id_validityDate");
	}
	/**
	 * método que permite alterar o id_validityDate
	 * @param id_validityDate
	 */
	public void setId_validityDate(String id_validityDate) {
		this.setProperty("id_validityDate", id_validityDate);
	}

	/**
	 * método que permite devolver o id_numSS
	 * @return
	 */
	public String getId_numSS() {
		// id_numSS follows the same rule as the other keys: "" when unset, and
		// NullPointerException if set to null.
		return this.getProperty("id_numSS");
	}
	/**
	 * método que permite alterar o id_numSS
	 * @param id_numSS
	 */
	public void setId_numSS(String id_numSS) {
		this.setProperty("id_numSS", id_numSS);
	}
}
