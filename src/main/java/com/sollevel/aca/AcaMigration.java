/*
 * Pairs a migration request with its response as two public, mutable objects that the constructor
 * creates empty together; the events in this package carry it as one payload. Both inner classes
 * are non-static, so each instance belongs to an outer AcaMigration. Every string field starts as
 * an empty string, and most setters ignore null, so a getter returns empty text rather than null
 * for a value never set. The response's timestamp and username setters do not ignore null: they
 * store it as given.
 */
package com.sollevel.aca;

public class AcaMigration{
	/**
	 * Public and non-final, so callers can read or replace either half directly.
	 */
	public MigrationResponse response;
	public MigrationRequest request;
	
	public AcaMigration()
	{
		request = new MigrationRequest();
		response = new MigrationResponse();
	}
	
	/**
	 * Holds the values of one request. Fields are written only through setters, and each setter
	 * keeps the previous value when passed null.
	 */
	public class MigrationRequest{		
		private String lang = "";
		private String targetplatform = ""; 
		private String targetclass = ""; 
		private String productname = "";
		private String productversion = "";
		private String guid = ""; 
		private String manufacturer = ""; 
		private String model = "";
		private String username = "";
		private String passwordpresent = "";
		private String profileid = "";
		private String customerid = "";
		private String timestamp = "";
		private String emailaddress = "";
		private String dialerId = "";
		/**
		 * Starts as Undefined, so getRequestType never returns null; setRequestType keeps that
		 * guarantee by ignoring null.
		 */
		private AcaRequestType requestType = AcaRequestType.Undefined;
		
		public void setLang(String lang)
		{
			if(lang != null)
				this.lang = lang;
		}
		
		public void setTargetplatform(String targetplatform)
		{
			if(targetplatform != null)
				this.targetplatform = targetplatform;
		}
		
		public void setTargetclass(String targetclass)
		{
			if(targetclass != null)
				this.targetclass = targetclass;
		}
		
		public void setProductname(String productName)
		{
			if(productName != null)
				this.productname = productName;
		}
		
		public void setProductversion(String productversion)
		{
			if(productversion != null)
				this.productversion = productversion;
		}
		
		public void setGuid(String guid)
		{
			if(guid != null)
				this.guid = guid;
		}
	
		public void setManufacturer(String manufacturer)
		{
			if(manufacturer != null)
				this.manufacturer = manufacturer;
		}
		
		public void setModel(String model)
		{
			if(model != null)
				this.model = model;
		}
		
		public void setUsername(String username)
		{
			if(username != null)
				this.username = username;
		}
		
		public void setPasswordpresent(String passwordpresent)
		{
			if(passwordpresent != null)
				this.passwordpresent = passwordpresent;
		}
		
		public void setProfileid(String profileid)
		{
			if(profileid != null)
				this.profileid = profileid;
		}
		
		public void setCustomerid(String customerid)
		{
			if(customerid != null)
				this.customerid = customerid;
		}
		
		public void setTimestamp(String timestamp)
		{
			if(timestamp != null)
				this.timestamp = timestamp;
		}
		public void setEmailaddress(String emailaddress)
		{
			if(emailaddress != null)
				this.emailaddress = emailaddress;
		}
		
		public void setDialerid(String dialerId)
		{
			if(dialerId != null)
				this.dialerId = dialerId;
		}
		
		public void setRequestType(AcaRequestType type)
		{
			if(type != null)
				this.requestType = type;
		}

		public String getLang() {
			return lang;
		}

		public String getTargetplatform() {
			return targetplatform;
		}

		public String getTargetclass() {
			return targetclass;
		}

		public String getProductname() {
			return productname;
		}

		public String getProductversion() {
			return productversion;
		}

		public String getGuid() {
			return guid;
		}
		
		public String getManufacturer() {
			return manufacturer;
		}
		
		public String getModel() {
			return model;
		}
		
		public String getUsername() {
			return username;
		}
		
		public String getPasswordpresent() {
			return passwordpresent;
		}
		
		public String getProfileid() {
			return profileid;
		}
		
		public String getCustomerid() {
			return customerid;
		}
		
		public String getTimestamp() {
			return timestamp;
		}
		
		public String getEmailaddress() {
			return emailaddress;
		}
	
		public String getDialerId() {
			return dialerId;
		}

		public AcaRequestType getRequestType() {
			return requestType;
		}
	}
	
	/**
	 * Holds the outcome of a request, with every code kept as a string rather than a number.
	 */
	public class MigrationResponse{		
		private String httpResponseCode = "";
		private String error = "";
		private String acaMigarationResponseCode = "";
		private String timestamp = "";
		private String username = "";
		
		public void setHttpResponseCode(String code)
		{
			if(code != null)
				this.httpResponseCode = code;
		}

		public void setError(String acaError)
		{
			if(acaError != null)
				this.error = acaError;
		}

		/**
		 * Unlike the other setters this one has no null check, so a null date makes getTimestamp
		 * return null.
		 */
		public void setTimestamp(String date)
		{
			this.timestamp = date;
		}

		public void setAcaMigarationResponseCode(String code)
		{
			if(code != null)
				this.acaMigarationResponseCode = code;
		}
		
		/**
		 * Also stores null as given, unlike setError and the code setters.
		 */
		public void setUsername(String username)
		{
			this.username = username;
		}
		
		public String getHttpResponseCode() {
			return httpResponseCode;
		}

		public String getError() {
			return error;
		}

		public String getAcaMigarationResponseCode() {
			return acaMigarationResponseCode;
		}
		
		public String getTimestamp(){
			return this.timestamp;
		}
		
		public String getUsername(){
			return this.username;
		}
	}
}
