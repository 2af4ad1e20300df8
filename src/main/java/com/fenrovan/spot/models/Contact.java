/*
 * A reporter's name, e-mail and phone as plain strings, with two checks. isValid only requires
 * that a given e-mail pass the editor's format test. isValidForRequired adds the rule that a name
 * and a way of reaching the reporter are present. Each failing check appends one message to the
 * caller's list and returns false.
 */
package com.fenrovan.spot.models;

import com.fenrovan.models.ModelBase;
import com.fenrovan.spot.ui.EditContactActivity;

import java.util.List;

/**
 * A reporter's contact information, sent with reports and registrations.
 */
public class Contact implements ModelBase {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;

    public static Contact createContact(String firstName, String lastName, String email, String phone) {
        Contact contact = new Contact();
        contact.setFirstName(firstName);
        contact.setLastName(lastName);
        contact.setEmail(email);
        contact.setPhone(phone);
        return contact;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Contact information is optional, but an e-mail address that is given must look like one.
     */
    public boolean isValid(List<String> errors) {
        // A null, empty or whitespace-only e-mail passes, since contact details are optional.
        if (!isBlank(email) && !EditContactActivity.isEmailValid(email)) {
            errors.add("Please enter a valid e-mail address in the Reporter section.");
            return false;
        }
        return true;
    }

    /**
     * For services that require contact information: a name and an e-mail address or phone number.
     */
    public boolean isValidForRequired(List<String> errors) {
        // Needs a first or last name and an e-mail or phone. Last name "Lee" with only a phone
        // passes; a first and last name with neither e-mail nor phone fails. Returning early keeps
        // the list at one message.
        if ((isBlank(firstName) && isBlank(lastName)) || (isBlank(email) && isBlank(phone))) {
            errors.add("This service requires your name and an e-mail address or phone number.  Please complete the Reporter section.");
            return false;
        }
        return isValid(errors);
    }

    private boolean isBlank(String s) {
        // Whitespace-only strings count as blank.
        return (s == null) || (s.trim().length() == 0);
    }

}
