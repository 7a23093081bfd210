package app.badge.support;

import java.util.StringTokenizer;

/**
 * Splits a pipe-delimited record into up to six fields. Tokens beyond the sixth are ignored.
 */
public class DelimitedRecord {

    private String first;
    private String second;
    private String third;
    private String fourth;
    private String fifth;
    private String sixth;
    private Boolean valid;

    public DelimitedRecord(String record){
        // StringTokenizer skips empty fields, so later values shift left. For example, "a||c|d|e"
        // gives first=a, second=c, third=d, fourth=e, and leaves fifth null. A null record throws
        // NullPointerException.
        StringTokenizer st = new StringTokenizer(record, "|" );
        if( st.hasMoreTokens() ) {
            first = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            second = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            third = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            fourth = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            fifth = ( st.nextToken() );
        }
        if( st.hasMoreTokens() ) {
            sixth = ( st.nextToken() );
        }

        // The second and sixth fields are optional. Four tokens are not enough because fifth stays
        // null.
        if (first != null && third != null && fourth != null && fifth != null){
            valid = true;
        } else {
            valid = false;
        }
    }

    public String getFirst() {
        return first;
    }

    public String getThird() {
        return third;
    }

    public String getFourth() {
        return fourth;
    }

    public String getFifth() {
        return fifth;
    }

    public String getSixth() {
        return sixth;
    }

    public Boolean getValid() {
        return valid;
    }
}
