package com.torrodex.client.options;

import com.torrodex.client.settings.Profile;

import java.util.Set;

/**
 * One client setting. Each option registers itself under its key in Options.allOptions and in the
 * category set that decides how Options.setOptionValue treats it. The value is stored as text
 * under the key in Profile.properties (gamesettings.txt).
 */
public abstract class Option {
   public final String key;

   Option(final String key, final Set<Option> category) {
      this.key = key;
      Options.allOptions.put(key, this);
      category.add(this);
   }

   /**
    * Sets the value from its text form, as written by valueString().
    */
   public abstract void setString(String value);

   public abstract String valueString();

   /**
    * Takes the stored value, if there is one; otherwise the current value stays.
    */
   public void loadValue() {
      final String stored = Profile.properties.getProperty(this.key);
      if (stored != null) {
         this.setString(stored);
      }
   }

   public void saveValue() {
      Profile.properties.setProperty(this.key, this.valueString());
   }

   /**
    * Nothing in the program registers a listener on an option (readers take value() when they
    * need it), so there is no one to tell.
    */
   public void notifyListeners() {
   }

   @Override
   public String toString() {
      return this.key + " = " + this.valueString();
   }
}
