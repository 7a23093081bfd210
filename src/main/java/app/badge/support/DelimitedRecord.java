package app.badge.support;

import java.util.StringTokenizer;

/**
 * Splits a pipe-delimited record into up to six fields: badge id, an unused second field, badge
 * number, first name, last name and phone. Tokens beyond the sixth are ignored.
 */
public class DelimitedRecord {

    private String badgeId;
    private String second;
    private String badgeNumber;
    private String firstName;
    private String lastName;
    private String phone;
    private Boolean valid;

    public DelimitedRecord(String record){
        // StringTokenizer skips empty fields, so later values shift left. For example, "a||c|d|e"
        // gives badgeId=a, second=c, badgeNumber=d, firstName=e, and leaves lastName null. A null
        // record throws NullPointerException.
        StringTokenizer st = new StringTokenizer(record, "|" );
        if( st.hasMoreTokens() ) {
            badgeId = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            second = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            badgeNumber = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            firstName = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            lastName = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            phone = ( st.nextToken() );
        }

        // The second and phone fields are optional. Four tokens are not enough because lastName
        // stays null.
        if (badgeId != null && badgeNumber != null && firstName != null && lastName != null){
            valid = true;
        } else {
            valid = false;
        }
    }

    public String getBadgeId() {
        return badgeId;
    }

    public String getBadgeNumber() {
        return badgeNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public Boolean getValid() {
        return valid;
    }
}
