// Stand-in for the content engine's person and person transaction (in-memory).
package neo.xredsys.api;

import org.apache.commons.lang.StringUtils;

/**
 * A person, as handed out by the loader and, once locked, as its transaction. Unset text fields
 * read as "".
 */
public class PersonImpl extends IOObjectImpl implements PersonTransaction {
    private String mFirstName;
    private String mSurName;
    private String mOccupation;
    private String mAddress;
    private String mPostNumber;
    private String mPostPlace;
    private String mPhoneWorkDirect;
    private String mPhonePrivate;
    private String mPhoneMobile;
    private String mEmailAddress;
    private String mDescription;
    private String mSourceName;
    private String mSourceId;
    private String mUserName;
    String mPassword;

    PersonImpl() {
        super(4);
    }

    PersonImpl(PersonImpl pOther) {
        super(pOther);
        mFirstName = pOther.mFirstName;
        mSurName = pOther.mSurName;
        mOccupation = pOther.mOccupation;
        mAddress = pOther.mAddress;
        mPostNumber = pOther.mPostNumber;
        mPostPlace = pOther.mPostPlace;
        mPhoneWorkDirect = pOther.mPhoneWorkDirect;
        mPhonePrivate = pOther.mPhonePrivate;
        mPhoneMobile = pOther.mPhoneMobile;
        mEmailAddress = pOther.mEmailAddress;
        mDescription = pOther.mDescription;
        mSourceName = pOther.mSourceName;
        mSourceId = pOther.mSourceId;
        mUserName = pOther.mUserName;
        mPassword = pOther.mPassword;
    }

    @Override
    PersonImpl copy() {
        return new PersonImpl(this);
    }

    @Override
    String describe() {
        return quote(getFullName());
    }

    /**
     * @return first name and surname, separated by a space when both are set
     */
    String getFullName() {
        return (getFirstName().trim() + " " + getSurName().trim()).trim();
    }

    @Override
    public PersonTransaction lock() throws IllegalOperationException {
        return (PersonImpl) lockObject();
    }

    private static String text(String pValue) {
        return StringUtils.defaultString(pValue);
    }

    @Override
    public String getFirstName() {
        return text(mFirstName);
    }

    @Override
    public void setFirstName(String pValue) {
        mFirstName = pValue;
    }

    @Override
    public String getSurName() {
        return text(mSurName);
    }

    @Override
    public void setSurName(String pValue) {
        mSurName = pValue;
    }

    @Override
    public String getOccupation() {
        return text(mOccupation);
    }

    @Override
    public void setOccupation(String pValue) {
        mOccupation = pValue;
    }

    @Override
    public String getAddress() {
        return text(mAddress);
    }

    @Override
    public void setAddress(String pValue) {
        mAddress = pValue;
    }

    @Override
    public void setPostNumber(String pValue) {
        mPostNumber = pValue;
    }

    @Override
    public void setPostPlace(String pValue) {
        mPostPlace = pValue;
    }

    @Override
    public String getPhoneWorkDirect() {
        return text(mPhoneWorkDirect);
    }

    @Override
    public void setPhoneWorkDirect(String pValue) {
        mPhoneWorkDirect = pValue;
    }

    @Override
    public String getPhonePrivate() {
        return text(mPhonePrivate);
    }

    @Override
    public void setPhonePrivate(String pValue) {
        mPhonePrivate = pValue;
    }

    @Override
    public String getPhoneMobile() {
        return text(mPhoneMobile);
    }

    @Override
    public void setPhoneMobile(String pValue) {
        mPhoneMobile = pValue;
    }

    @Override
    public String getEmailAddress() {
        return text(mEmailAddress);
    }

    @Override
    public void setEmailAddress(String pValue) {
        mEmailAddress = pValue;
    }

    @Override
    public String getDescription() {
        return text(mDescription);
    }

    @Override
    public void setDescription(String pValue) {
        mDescription = pValue;
    }

    @Override
    public String getSourceName() {
        return text(mSourceName);
    }

    @Override
    public void setSourceName(String pValue) {
        mSourceName = pValue;
    }

    @Override
    public String getSourceId() {
        return text(mSourceId);
    }

    @Override
    public void setSourceId(String pValue) {
        mSourceId = pValue;
    }

    @Override
    public String getUserName() {
        return text(mUserName);
    }

    @Override
    public void setUserName(String pValue) {
        mUserName = pValue;
    }

    @Override
    public void setPassword(String pValue) {
        mPassword = pValue;
    }
}
