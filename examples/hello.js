// A first script: whatever is put into toReturn is printed as JSON.
toReturn.put("greeting", "hello");
toReturn.put("squares", [1, 2, 3].map(function (x) { return x * x; }).join(","));
