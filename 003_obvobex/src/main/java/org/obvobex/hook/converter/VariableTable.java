/*
 * Gathers per-variable attributes from header records into a growable list of VariableInfo entries
 * and copies them onto a SpectraData. Each fillColumn call sets one attribute across all entries
 * by position and creates entries as needed. applyToSpectra then matches entries by the spectrum's
 * X and Y variable names to set ranges, units and point count. applyToSpectra2D copies the first
 * two entries' ranges into 2D parameters.
 */
package org.obvobex.hook.converter;

import java.util.Vector;

import org.obvobex.hook.DelimitedTokenizer;
import org.obvobex.hook.nemo.SpectraData;

final class VariableTable extends Vector
{
   private DelimitedTokenizer
      tokens;

   private VariableInfo
      current;

   // column: 1 name, 2 size, 3 units, 4 first, 5 last
   final void fillColumn(int column, String content) {

      tokens=new DelimitedTokenizer(content);
      // The j-th token goes to the j-th entry, so calls for different columns line up by position;
      // e.g. names "X Y" then units "HZ ARB" give entry 0 name X with units HZ.
      for(int j=0; tokens.hasMore(); ++j) {
         if(this.size()>j) {
            current=(VariableInfo)this.elementAt(j);
         } else {
            current=new VariableInfo();
            this.addElement(current);
         }
         switch(column) {
            case 1:
               current.name=tokens.nextToken();
               break;

            case 2:
               try {
                  current.size=Integer.parseInt(tokens.nextToken());
               } catch(NumberFormatException e) { current.size=0;}
               break;

            case 3:
               current.units=tokens.nextToken();
               break;

            case 4: try {
                                             current.first=Double.valueOf(tokens.nextToken()).doubleValue();
                                          } catch(NumberFormatException e) {current.first=0.0;}
                                       break;

            case 5:  try {
                                             current.last=Double.valueOf(tokens.nextToken()).doubleValue();
                                       } catch(NumberFormatException e) {current.last=0.0;}
                                       break;
         }
      }
   }

   final void applyToSpectra(SpectraData s) {
       VariableInfo info;

       if((info=findColumn(s.getXVariable()))!=null) {
          s.setFirstX(info.first);
          s.setLastX(info.last);
          s.setXUnits(info.units);
       }

       if((info=findColumn(s.getYVariable()))!=null) {
           // A point count that is already set wins over the table's size.
           if (s.getNbPoints()==0) s.setNbPoints(info.size);
           s.setYUnits(info.units);
       }
   }

   final void applyToSpectra2D(SpectraData s) {
      // Runs only once a Y nucleus was recorded, and then needs at least two entries, else
      // elementAt throws.
      if(s.containsParam("2D_Y_NUCLEUS")==false) return;

      // inverted in the file
      s.putParam("2D_X_FIRST",((VariableInfo)elementAt(1)).first);
      s.putParam("2D_X_LAST", ((VariableInfo)elementAt(1)).last);
      s.putParam("2D_Y_FIRST",((VariableInfo)elementAt(0)).first);
      s.putParam("2D_Y_LAST", ((VariableInfo)elementAt(0)).last);
   }

   private VariableInfo findColumn(final String name) {
      for(int j=0; j<this.size(); ++j) {
         // Returns the first entry with an equal name; a null name never matches.
         if(name!=null && name.equals(((VariableInfo)this.elementAt(j)).name)) {
            return (VariableInfo)this.elementAt(j);
         }
      }
      return null;
   }
}
