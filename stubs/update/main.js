var main = "1.0.1";
