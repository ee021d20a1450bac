// Part of the stand-in for the host's data layer: reads a schema file, a plain text of tables,
// their fields and rows, and lists of rows:
//   # a comment
//   table Acids                      (a table of structures; "table Acids type 2" sets its table type)
//   field Name text                  (types: integer, float, text, date (yyyy-MM-dd), boolean)
//   row CC(=O)O | Acetic acid        (the structure as SMILES, then a value per field, in field order)
//   list Aromatic acids: 2 3         (a list of the table's rows at these 1-based positions)
// Each table gets a data tree of its name.
package com.im.df.memory;

import chemaxon.formats.MolImporter;

import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFField;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SchemaFile {

    private SchemaFile() {
    }

    public static MemorySchema read(String name, Reader reader, SchemaProviderCookie cookie) throws IOException {
        MemorySchema schema = new MemorySchema("schema:" + name, name, cookie);
        MemoryEntity table = null;
        BufferedReader in = new BufferedReader(reader);
        String line;
        for (int n = 1; (line = in.readLine()) != null; n++) {
            line = line.trim();
            String[] words = line.split("\\s+", 2);
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                if (words[0].equals("table")) {
                    String[] nameAndType = words[1].split("\\s+type\\s+");
                    int type = nameAndType.length > 1 ? Integer.parseInt(nameAndType[1].trim()) : 1;
                    table = schema.addEntity(nameAndType[0].trim(), nameAndType[0].trim(), type);
                    schema.addDataTree(table.getName(), table);
                } else if (table == null) {
                    throw new IllegalArgumentException("a table must come first");
                } else if (words[0].equals("field")) {
                    int space = words[1].lastIndexOf(' ');
                    String fieldName = words[1].substring(0, space).trim();
                    table.addField(fieldName, fieldName.toUpperCase(Locale.ROOT).replaceAll("\\W", "_"),
                            DFField.Type.valueOf(words[1].substring(space + 1).toUpperCase(Locale.ROOT)));
                } else if (words[0].equals("row")) {
                    table.insert(row(table, words[1].split("\\|", -1)));
                } else if (words[0].equals("list")) {
                    int colon = words[1].lastIndexOf(':');
                    List<Integer> positions = new ArrayList<>();
                    for (String p : words[1].substring(colon + 1).trim().split("\\s+")) {
                        positions.add(Integer.valueOf(p));
                    }
                    table.addList(words[1].substring(0, colon).trim(), positions);
                } else {
                    throw new IllegalArgumentException("unknown line");
                }
            } catch (RuntimeException ex) {
                throw new IOException("Schema file " + name + ", line " + n + ": " + ex.getMessage(), ex);
            }
        }
        return schema;
    }

    private static Map<String, Object> row(MemoryEntity table, String[] cells) throws IOException {
        List<DFField> fields = table.getFields().getItems();
        Map<String, Object> values = new HashMap<>();
        values.put(fields.get(0).getId(), new MarvinStructure(MolImporter.importMol(cells[0].trim(), "smiles")));
        for (int i = 1; i < cells.length && i < fields.size(); i++) {
            String cell = cells[i].trim();
            values.put(fields.get(i).getId(), cell.isEmpty() ? null : fields.get(i).getConvertor().convert(cell, null));
        }
        return values;
    }
}
