/*
 * Single callback asking the implementer to set up its list.
 */
package gold.telegram.themes.interfaces;

public interface InitiateListDelegate {
   void initiateList();
}
