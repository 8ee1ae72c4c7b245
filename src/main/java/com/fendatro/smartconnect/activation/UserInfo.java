/*
 * Holds a user's token, company id, email, first name and last name as activation parameters; the
 * token getter is package-private, the others public.
 */
package com.fendatro.smartconnect.activation;

public class UserInfo extends ActivationParams {
    
    private String token;
    
    private String companyId;
    
    private String email;
    
    private String firstName;
    
    private String lastName;
    
    String getToken() {
        return token;
    }
    
    public String getCompanyId() {
        return companyId;
    }
    
    public String getEmail() {
        return email;
    }
    
    public String getFirstName() {
        return firstName;
    }
    
    public String getLastName() {
        return lastName;
    }
    
}
