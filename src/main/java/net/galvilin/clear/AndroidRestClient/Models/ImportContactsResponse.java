/*
 * Summarises a contact import on top of ClearHttpResponse: success and failure counts, the list of
 * FailedImportContact entries, a Type string, the number of phone numbers requested and the number
 * of users found.
 */
package net.galvilin.clear.AndroidRestClient.Models;

import net.galvilin.clear.AndroidRestClient.ClearHttpResponse;

import java.util.List;

public class ImportContactsResponse extends ClearHttpResponse {
    /**
     * All counts are independent ints; the class does not require Success plus Failed to match the
     * list size or the requested count.
     */
    private int Success;
    private int Failed;
    private List<FailedImportContact> FailedImport;
    private String Type;
    private int PhoneNumbersRequested ;
    private int UsersFound;

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public int getSuccess() {
        return Success;
    }

    public void setSuccess(int success) {
        Success = success;
    }

    public int getFailed() {
        return Failed;
    }

    public void setFailed(int failed) {
        Failed = failed;
    }

    public List<FailedImportContact> getFailedImport() {
        return FailedImport;
    }

    public void setFailedImport(List<FailedImportContact> failedImport) {
        FailedImport = failedImport;
    }

    public int getPhoneNumbersRequested() {
        return PhoneNumbersRequested;
    }

    public void setPhoneNumbersRequested(int phoneNumbersRequested) {
        PhoneNumbersRequested = phoneNumbersRequested;
    }

    public int getUsersFound() {
        return UsersFound;
    }

    /**
     * The parameter is named contactsFound, but it sets UsersFound.
     */
    public void setUsersFound(int contactsFound) {
        UsersFound = contactsFound;
    }
}
