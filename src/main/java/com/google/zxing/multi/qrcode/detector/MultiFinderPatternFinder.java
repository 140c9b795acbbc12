package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * <p>This class attempts to find finder patterns of possibly several QR Codes. Finder patterns are the square
 * markers at three corners of a QR Code.</p>
 */
final class MultiFinderPatternFinder extends FinderPatternFinder {

  /**
   * A shared empty result, so no new array is allocated when nothing is found.
   */
  private static final FinderPatternInfo[] NO_RESULTS = new FinderPatternInfo[0];

  MultiFinderPatternFinder(BitMatrix image, ResultPointCallback resultPointCallback) {
    super(image, resultPointCallback);
  }

  private FinderPattern[][] selectPatternTriples()
      throws NotFoundException {

    List<FinderPattern> possibleCenters = getPossibleCenters();

    int size = possibleCenters.size();

    // A QR Code needs three finder patterns, so fewer than three centers cannot form a triple.
    if (size < 3) {
      // Couldn't find enough finder patterns
      throw NotFoundException.getNotFoundInstance();
    }

    // Exactly three centers are returned as the only triple, without the geometric checks below.
    if (size == 3) {
      return new FinderPattern[][]{
        new FinderPattern[] { possibleCenters.get(0), possibleCenters.get(1), possibleCenters.get(2) }};
    }
    
    // Filter outlier possibilities while doing a triple nested loop in order to find 
    // all possible combinations
    Collections.sort(possibleCenters, new ModuleSizeComparator());
    List<FinderPattern[]> results = new ArrayList<FinderPattern[]>();
    
    // The centers are sorted largest module size first. i < j < k visits each unordered triple
    // once.
    for (int i = 0; i < size-2; i++) {

      FinderPattern bottomLeft = possibleCenters.get(i);
      if (bottomLeft == null) {
        continue;
      }

      for (int j = i+1; j < size-1; j++) {

        FinderPattern topLeft = possibleCenters.get(j);
        if (topLeft == null) {
          continue;
        }

        float moduleSize = bottomLeft.getEstimatedModuleSize();
          float diff = moduleSize - topLeft.getEstimatedModuleSize();
        float diffRatio = (diff)/Math.min(bottomLeft.getEstimatedModuleSize(), topLeft.getEstimatedModuleSize());          
          // Break rather than continue: in descending order, later j only have smaller sizes, so
          // the gap can only grow. For example, 10 vs 9 gives diff 1 > 0.5 and ratio 0.11 >= 0.05,
          // so the pair is rejected.
          if (Math.abs(diff) > 0.5f && diffRatio >= 0.05f) {
            break; // Skip these combinations, since they are already poor
          }

        for (int k = j+1; k < size; k++) {

          FinderPattern topRight = possibleCenters.get(k);
          if (topRight == null) {
            continue;
          }

          float diff2 = topLeft.getEstimatedModuleSize() - topRight.getEstimatedModuleSize();
          float diff2Ratio = (diff2)/Math.min(topLeft.getEstimatedModuleSize(), topRight.getEstimatedModuleSize());          
          if (Math.abs(diff2) > 0.5f && diff2Ratio >= 0.05f) {
        	  break; // Skip these combinations, since they are already poor
          }
          
          FinderPattern[] triplet = new FinderPattern[] { bottomLeft, topLeft, topRight };

          ResultPoint.orderBestPatterns(triplet);
          FinderPatternInfo info = new FinderPatternInfo(triplet);
          
          // dA and dB are the two sides meeting at the top-left corner, and dC is the diagonal
          // across from it.
          float dA = ResultPoint.distance(info.getTopLeft(), info.getBottomLeft());
          float dC = ResultPoint.distance(info.getTopRight(), info.getBottomLeft());
          float dB = ResultPoint.distance(info.getTopLeft(), info.getTopRight());
          // Check the inability of selecting a QR Code because of taking two corners from one and one corner from another
          float dCperA = (dA+dB)/(2*bottomLeft.getEstimatedModuleSize());
          // The mean side length is measured in modules and must be between 9 and 180. For
          // example, 210 px sides with a 3 px module give 70, which is accepted.
          if (dCperA > 180 || dCperA < 9) {
        	  continue;
          }
          // The two sides must be within 10% of each other, measured against the shorter one.
          if (Math.abs((dA-dB)/Math.min(dA,dB)) >= 0.1f) {
        	  continue;
          }
          // The diagonal must be within 10% of the Pythagorean length, which keeps the corner near
          // a right angle. For example, dA = dB = 100 gives dC2 of about 141.4.
          float dC2 = (float) Math.sqrt(dA*dA+dB*dB);
          if (Math.abs((dC-dC2)/Math.min(dC,dC2)) >= 0.1f) {
        	  continue;
          }

          // Hurray, we found a match! Collect them
          results.add(triplet);
        }
        
      }
      
    }

    if (results.isEmpty()) {
      throw NotFoundException.getNotFoundInstance();
    }

    FinderPattern[][] triples = new FinderPattern[results.size()][]; 
    return results.toArray(triples);

  }
  

  /**
   * @return finder pattern infos of all plausible finder pattern triples found in the image
   * @throws NotFoundException if no such triple exists
   */
  public FinderPatternInfo[] findMulti(Map<DecodeHintType,?> hints) throws NotFoundException {

    boolean tryHarder = hints != null && hints.containsKey(DecodeHintType.TRY_HARDER);
    BitMatrix image = this.getImage();
    int maxI = image.getHeight();
    int maxJ = image.getWidth();
    // Row step grows with the image height, but is at least 3
	final int KeyDivider = 3;
	final float KeySize = 228f;
    // For example, a height of 912 gives 3 * 4 = 12. Any height below 228 gives less than 3 and is
    // raised to 3.
    int iSkip = (int) (KeyDivider * (maxI / KeySize));
    
    if (iSkip < KeyDivider || tryHarder) {
      iSkip = KeyDivider;
    }
    
    int[] stateCount = new int[5];
    // Scanning starts at row iSkip - 1 and then takes every iSkip-th row.
    for (int i = iSkip - 1; i < maxI; i += iSkip) {

      // Get a row of black/white values
      stateCount[0] = 0;
      stateCount[1] = 0;
      stateCount[2] = 0;
      stateCount[3] = 0;
      stateCount[4] = 0;
      int currentState = 0;
      for (int j = 0; j < maxJ; j++) {
        // get takes x (the column) first, then y (the row).
        if (image.get(j, i)) {
          // Black pixel
          if ((currentState & 1) == 1) { // Counting white pixels
            currentState++;
          }
          // Slots 0..4 hold the run lengths of black, white, black, white and black. Even states
          // count black and odd states count white.
          stateCount[currentState]++;
        } else { // White pixel
          if ((currentState & 1) == 0) { // Counting black pixels
            if (currentState == 4) { // A winner?
              if (foundPatternCross(stateCount)) { // Yes

                if (handlePossibleCenter(stateCount, i, j)) {
                  // Clear state to start looking again
                  currentState = 0;
                  stateCount[0] = 0;
                  stateCount[1] = 0;
                  stateCount[2] = 0;
                  stateCount[3] = 0;
                  stateCount[4] = 0;
                  continue; // Continue scanning this row
                }
              }
              // If there is no match, the last black-white-black runs shift down to slots 0..2,
              // and the current white pixel starts slot 3 at 1.
              stateCount[0] = stateCount[2];
              stateCount[1] = stateCount[3];
              stateCount[2] = stateCount[4];
              stateCount[3] = 1;
              stateCount[4] = 0;
              currentState = 3;
              continue;
            } // else counting black pixels
            currentState++;
            stateCount[currentState]++;
          } else { // Counting white pixels
            stateCount[currentState]++;
          }
        } // end if black pixel
      } // for j=...

      // A pattern that runs to the right edge is checked with maxJ as its end column.
      if (foundPatternCross(stateCount)) {
        handlePossibleCenter(stateCount, i, maxJ);
      }
      
    }
    
    FinderPattern[][] bestPatternTriples = selectPatternTriples();
    
    List<FinderPatternInfo> result = new ArrayList<FinderPatternInfo>();
    
    for (FinderPattern[] fps : bestPatternTriples) {
      // Triples are put in the fixed bottom-left, top-left, top-right order before being wrapped.
      ResultPoint.orderBestPatterns(fps);
      result.add(new FinderPatternInfo(fps));
    }    

    if (result.isEmpty()) {
      return NO_RESULTS;
    }

    return result.toArray(new FinderPatternInfo[result.size()]);

  }


  /**
   * <p>Orders by {@link FinderPattern#getEstimatedModuleSize()}, largest first</p>
   */
  private static final class ModuleSizeComparator
      implements Serializable, Comparator{

	@Override
	public int compare(Object center1, Object center2) {
		return compareModuleSize((FinderPattern) center1, (FinderPattern) center2);
	}
	
	public int compareModuleSize(FinderPattern center1, FinderPattern center2) {
		// center2 minus center1 sorts descending. Only the sign is returned, so a float difference
		// is never truncated to 0.
		double diff = center2.getEstimatedModuleSize() - center1.getEstimatedModuleSize();
	    return diff < 0.0 ? -1 : diff > 0.0 ? 1 : 0;    
	}
  }
}
