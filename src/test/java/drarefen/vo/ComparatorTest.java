/*
 * Sorts a three-row list with WParamComparator and MultiComparator and checks the resulting order
 * of names.
 */
package drarefen.vo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ComparatorTest {

    private static String names(List<WParam> list) {
        return list.stream().map(p -> p.getString("name")).collect(Collectors.joining(","));
    }

    @Test
    void sortByOneAndSeveralKeys() {
        List<WParam> list = new ArrayList<>(Arrays.asList(new WParam().addAll("name", "b", "qty", "10", "grp", "x"),
                new WParam().addAll("name", "a", "qty", "9", "grp", "y"), new WParam().addAll("name", "c", "qty", "10", "grp", "y")));
        list.sort(new WParamComparator("name", WParamComparator.UP));
        assertEquals("a,b,c", names(list));
        // Descending with false puts both 10s before 9, so qty is compared as a number here; b
        // stays ahead of c because List.sort is stable.
        list.sort(new WParamComparator(false, "qty", WParamComparator.DOWM));
        assertEquals("b,c,a", names(list));
        list.sort(new WParamComparator("qty", WParamComparator.UP));
        assertEquals("b,c,a", names(list), "string compare puts \"10\" before \"9\"");

        // The expected c,b,a places both qty 10 rows before qty 9 and c before b, so qty decides
        // first and name breaks the tie.
        MultiComparator.sort(list, "01qty", "11name");
        assertEquals("c,b,a", names(list));
        // b is the only row in group x and leads; a and c share group y, where qty 9 puts a first.
        MultiComparator.sort(list, Arrays.asList("10grp", "00qty"));
        assertEquals("b,a,c", names(list));
    }
}
