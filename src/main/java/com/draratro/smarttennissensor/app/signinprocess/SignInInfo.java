/*
 * An immutable description of one sign-in that can be passed through a Parcel. Guest instances
 * have a null account name and user serial, while SEN instances carry both. writeToParcel and the
 * Parcel constructor must use the same order: account type name, sign-in type name, user id, then
 * for each optional string a 1 followed by the value, or a 0 alone. SignInType selects the process
 * in SignInProcessFactory, and isPromotion reads its promotesToUser flag.
 */
package com.draratro.smarttennissensor.app.signinprocess;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.smarttennissensor.server.AccountHelper;

public class SignInInfo implements Parcelable {

    private final AccountHelper.AccountType accountType;
    private final SignInType signInType;

    private final String userId;

    private final String accountName;
    private final String userSerial;

    private SignInInfo(Parcel in) {
        // valueOf throws IllegalArgumentException for a name that is not a constant, so the parcel
        // must come from writeToParcel with the same enum constants.
        accountType = AccountHelper.AccountType.valueOf(in.readString());
        signInType = SignInType.valueOf(in.readString());
        userId = in.readString();
        // A flag of 1 means a string follows. Any other value leaves the field null and reads
        // nothing more.
        if (in.readInt() == 1) {
            accountName = in.readString();
        } else  {
            accountName  = null;
        }
        if (in.readInt() == 1) {
            userSerial = in.readString();
        } else  {
            userSerial = null;
        }
    }

    private SignInInfo(AccountHelper.AccountType accountType, SignInType signInType, String userId,
                       String accountName, String userSerial) {
        this.accountType = accountType;
        this.signInType = signInType;
        this.userId = userId;
        this.accountName = accountName;
        this.userSerial = userSerial;
    }

    public static SignInInfo createGuest(SignInType signInType, String userId) {
        return new SignInInfo(AccountHelper.AccountType.Guest, signInType, userId, null, null);
    }

    public static SignInInfo createSen(SignInType signInType, String userId, String accountName, String userSerial) {
        return new SignInInfo(AccountHelper.AccountType.SEN, signInType, userId, accountName, userSerial);
    }

    /**
     * True only for PromotionToUser, the only constant with promotesToUser set.
     */
    public boolean isPromotion() {
        return signInType.promotesToUser;
    }

    public AccountHelper.AccountType getAccountType() {
        return accountType;
    }

    public SignInType getSignInType() {
        return signInType;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getUserSerial() {
        return userSerial;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // name() needs non-null enums. Both factory methods set accountType themselves, but
        // signInType comes from the caller.
        dest.writeString(accountType.name());
        dest.writeString(signInType.name());
        dest.writeString(userId);
        // The flag is needed because the reader cannot tell a missing string apart without it.
        // Guest instances always write 0 for both fields.
        if (accountName!= null) {
            dest.writeInt(1);
            dest.writeString(accountName);
        } else {
            dest.writeInt(0);
        }

        if (userSerial!= null) {
            dest.writeInt(1);
            dest.writeString(userSerial);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<SignInInfo> CREATOR
            = new Parcelable.Creator() {
        @Override
        public SignInInfo createFromParcel(Parcel in) {
            return new SignInInfo(in);
        }

        @Override
        public SignInInfo[] newArray(int size) {
            return new SignInInfo[size];
        }
    };

    // Kind of sign-in; selects the process that handles it.
    public enum SignInType {
        NormalSignIn(false, false),
        PromotionToUser(false, true),
        UserSwitching(true, false),
        ReSignIn(false, false),
        MigrationUserFromDay4(false, false),
        ;
        /**
         * Set per constant; PromotionToUser is the only constant with promotesToUser, and
         * UserSwitching the only one with switchesUser.
         */
        boolean switchesUser;
        boolean promotesToUser;
        SignInType(boolean switchesUser, boolean promotesToUser) {
            this.switchesUser = switchesUser;
            this.promotesToUser = promotesToUser;
        }
    }
}
